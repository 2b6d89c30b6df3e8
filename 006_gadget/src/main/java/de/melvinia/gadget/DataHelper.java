package de.melvinia.gadget;

import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Arrays;
import de.melvinia.plugin.daccord.extensions.accounts.definitions.Role;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleEvaluableString;
import java.util.concurrent.atomic.AtomicInteger;
import org.dom4j.Element;
import de.melvinia.plugin.neo4j.Paging;
import java.util.Set;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
public class DataHelper {
	public static boolean addRoleFolder(GadgetLogger log,String actioninitiatoruniqueid,String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype,String rolemodelid,String parentfolderid,
    		String name,String description,String code) {
	
    	// The folder is keyed by a freshly generated global id, so the MERGE below always matches
    	// on a new value and in effect creates a node rather than reusing an existing one.
    	String rolefolderglobaluniqueid = getNextRolefolderid(log, rolemodelid);
    	log.info("addRoleFolder... Datahelper()... rolefolderglobaluniqueid: "+rolefolderglobaluniqueid);
    	// The id returned for the model embeds the model id before the "f"; stripping that prefix
    	// leaves the folder id local to the model. Example: model "12" and global id "12f7" give
    	// "f7". replace acts on every occurrence, not only the leading one.
    	String rolefolderid = rolefolderglobaluniqueid.replace(rolemodelid+"f", "f");

		QueryParameters queryParameters = new QueryParameters();
		List<String> lstatement = new ArrayList<>();

		log.info("addRoleFolder... Datahelper()... Creating new rolefolder: "+name);
		
		String statement = "MATCH (rm:Application {systemid: " + queryParameters.addParameter("rolemodelid",rolemodelid,"rm") + "}) "+
				"MERGE (rm)-[:OWNS_ROLEFOLDER]->(r:RoleFolder {"
				+ "globaluniqueid: " + queryParameters.addParameter("globaluniqueid",rolefolderglobaluniqueid,"r") + 
				", rolefolderid: " + queryParameters.addParameter("rolefolderid",rolefolderid,"r") +
				", actioninitiatoruniqueid: " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"r") + 
				", actioninitiatorname: " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"r") + 
				", actioninitiatoruniqueidpropertyname: " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"r") + 
				", actioninitiatorobjecttype: " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"r") + 
				", name: " + queryParameters.addParameter("name",name,"r") + 
				", code: " + queryParameters.addParameter("code",code,"r") + 
				", description: " + queryParameters.addParameter("description",description,"r") + 
				"});";			
		
		lstatement.add(statement);

		// if parent folder is defined, add the parent folder assignment
		if (parentfolderid != null && !parentfolderid.equals("")) {
			log.info("addRoleFolder... Datahelper()... Creating Parentfolder Assignment");
			// parent rolefolder -> rolefolder Assignment
			statement = "MATCH(r:RoleFolder {globaluniqueid: " + queryParameters.addParameter("globaluniqueid",rolefolderglobaluniqueid,"r") + "}) " +
			"MATCH(rparent:RoleFolder {globaluniqueid: " + queryParameters.addParameter("globaluniqueid2",parentfolderid,"r") + "}) " +
			"CREATE(rparent)-[rel1:INCLUDES_ROLEFOLDER {" +
			"actioninitiatoruniqueid: " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"rel1") + 
			", actioninitiatorname: " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"rel1") + 
			", actioninitiatoruniqueidpropertyname: " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"rel1") + 
			", actioninitiatorobjecttype: " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"rel1") + 
			"} ]->(r);";
			
			lstatement.add(statement);
		}

		try {
			// An exception from the graph call returns true, so callers cannot tell a thrown
			// failure from success; only a false result from execute returns false.
			boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement, queryParameters.getQueryParameters());
			if (success)
				return true;
			else 
				return false;

		} catch (GraphException e) {
			e.printStackTrace();
			return true;
		}
    }

    /**
     * Create new role in the graph db for a given rolemodel (application) id
     * @return the global unique id of the new role, or "false" if the statements were not executed successfully
     */
    public static String addRole(DACActionAccounts dacaction,GadgetLogger log,String actioninitiatoruniqueid,String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype,String rolemodelid,String parentid,String parenttype,
			String name,String description,String subroles,String responsibles, String persons, String identities, String permissions, String status,
			String automaticassignmentrulename,String personsassignmentrule,
			String targetassignment,String permissionassignment,String roleassignment) {

    	String roleglobaluniqueid = getNextRoleid(log, rolemodelid);
    	log.info("addRole... Datahelper()... roleglobaluniqueid: "+roleglobaluniqueid);
    	// Same prefix stripping as for folders: model "12" and global id "12r5" give the role id
    	// "r5".
    	String roleid = roleglobaluniqueid.replace(rolemodelid+"r", "r");

    	// "manual;automatic" marks that a person assignment rule was supplied; an empty or null
    	// rule keeps the role purely manual.
    	String assignment_type = "manual";
    	if (personsassignmentrule != null && !personsassignmentrule.equals("") )
    		assignment_type = "manual;automatic";
    	
		QueryParameters queryParameters = new QueryParameters();
		List<String> lstatement = new ArrayList<>();

		log.info("addRole... Datahelper()... Creating new role: "+name);
		
		String statement = "MATCH (rm:Application {systemid: " + queryParameters.addParameter("rolemodelid",rolemodelid,"rm") + "}) "+
				"MERGE (rm)-[:OWNS_ROLE]->(r:Role {"
				+ "globaluniqueid: " + queryParameters.addParameter("globaluniqueid",roleglobaluniqueid,"r") + 
				", roleid: " + queryParameters.addParameter("roleid",roleid,"r") +
				", targetassignment: " + queryParameters.addParameter("targetassignment", targetassignment, "r") + 
				", permissionassignment: " + queryParameters.addParameter("permissionassignment", permissionassignment, "r") + 
				", roleassignment: " + queryParameters.addParameter("roleassignment", roleassignment, "r") + 
				", status: " + queryParameters.addParameter("status", status, "r") + 
				", assignment_type: " + queryParameters.addParameter("assignment_type", assignment_type, "r") + 
				", automatic_assignment_rulename: " + queryParameters.addParameter("automatic_assignment_rulename", automaticassignmentrulename, "r") + 
				", automatic_assignment_rule: " + queryParameters.addParameter("automatic_assignment_rule", personsassignmentrule, "r") + 
				", actioninitiatoruniqueid: " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"r") + 
				", actioninitiatorname: " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"r") + 
				", actioninitiatoruniqueidpropertyname: " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"r") + 
				", actioninitiatorobjecttype: " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"r") + 
				", name: " + queryParameters.addParameter("name",name,"r") + 
				", description: " + queryParameters.addParameter("description",description,"r") +
				"});";		
		lstatement.add(statement);

		// if parent id is defined, add the parent assignment (role or folder)
		if (parentid != null && !parentid.equals("")) {
			log.info("addRole... Datahelper()... Creating Parent (Role/Folder) Assignment");
			// parenttype is dereferenced without a null check, so a non-empty parentid requires a
			// non-null parenttype. Values other than "folder" or "role" (case-insensitive) add no
			// parent link.
			if (parenttype.equalsIgnoreCase("folder")) {
				statement = "MATCH(r:Role {globaluniqueid: " + queryParameters.addParameter("globaluniqueid2",roleglobaluniqueid,"r") + "})" +
				" with r MATCH(rparent:RoleFolder {globaluniqueid: " + queryParameters.addParameter("globaluniqueid3",parentid,"rparent") + "})" +
				" with r, rparent CREATE(rparent)-[rel1:INCLUDES_ROLE {" +
				"actioninitiatoruniqueid: " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"rel1") + 
				", actioninitiatorname: " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"rel1") + 
				", actioninitiatoruniqueidpropertyname: " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"rel1") + 
				", actioninitiatorobjecttype: " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"rel1") + 
				"} ]->(r);";
				
				log.info("addRole... Datahelper()... statement: "+queryParameters.replacePlaceholderParameter(statement));
				lstatement.add(statement);
			}
			else
			if (parenttype.equalsIgnoreCase("role")) {
				statement = "MATCH(r:Role {globaluniqueid: " + queryParameters.addParameter("globaluniqueid2",roleglobaluniqueid,"r") + "})" +
				" MATCH(rparent:Role {globaluniqueid: " + queryParameters.addParameter("globaluniqueid3",parentid,"r") + "})" +
				" CREATE(rparent)-[rel2:CONTAINS_ROLE {" +
				"actioninitiatoruniqueid: " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"rel2") + 
				", actioninitiatorname: " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"rel2") + 
				", actioninitiatoruniqueidpropertyname: " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"rel2") + 
				", actioninitiatorobjecttype: " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"rel2") + 
				"}]->(r);";
				log.info("addRole... Datahelper()... statement: "+queryParameters.replacePlaceholderParameter(statement));
				lstatement.add(statement);
			}
		}

		try {
			// An exception is only printed and falls through, so the method still returns the new
			// id and still saves sub-assignments even though the node may not exist; only a false
			// result returns "false".
			boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement, queryParameters.getQueryParameters());
			if (!success)
				return "false";
		} catch (GraphException e) {
			e.printStackTrace();
		}

		// Each related set is saved by separate calls after the role exists, each one skipped when
		// its input is null or empty. Their results are not checked, so a failure there still
		// returns the role id.
		if (subroles != null && !subroles.equals(""))
			saveRoleRoles(log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, roleglobaluniqueid, subroles);
		if (responsibles != null && !responsibles.equals(""))
			saveRoleResponsibles(log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, roleglobaluniqueid, responsibles);
		if (persons != null && !persons.equals(""))
			dacaction.getAccountsRoleDataHelper().saveRolePersons(actioninitiatoruniqueid,actioninitiatorname,actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, roleglobaluniqueid, persons);
		if (identities != null && !identities.equals(""))
			saveRoleIdentities(log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, roleglobaluniqueid, identities);
		if (permissions != null && !permissions.equals(""))
			saveRolePermissions(log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, roleglobaluniqueid, permissions);

		return roleglobaluniqueid;
    }
    
    /**
     * Computes the next numeric id as the largest existing value of the field plus one. nodename
     * and idfieldname are concatenated into the query text, not passed as parameters, so they must
     * be fixed identifiers, never user input.
     */
    public static Integer getNextNodeid(GadgetLogger log, String nodename, String idfieldname) {

		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:"+nodename+") RETURN MAX(toInteger(n."+idfieldname+")) as id;";
		log.debug("getNextNodeid()...statement: "+statement);
		String data = null;
		try {
			data = Roles.dacconnection.dacsystemdb().db().getString(statement, "id", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("getNextNodeid()...[ERROR]: ", e);
		}

		// When there are no nodes, the value does not parse, or the query failed, parsing falls
		// back to 0, so the first id is 1. Example: stored ids "3" and "10" give MAX 10 and next
		// id 11. Values that toInteger cannot convert are ignored by MAX.
		Integer idata = 0;
		try {
			idata = Integer.parseInt(data);
		} catch (Exception e) {}
		
		Integer iNextid = idata;
		iNextid=iNextid+1;

		return iNextid;    	
    }

	// --------------------------------------------------------------------------------------------------------------
	// rolemodels (applications)
	// --------------------------------------------------------------------------------------------------------------
	public static String createRolemodel(GadgetLogger log,String actioninitiatoruniqueid,String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype,
			String name,String description,String status,String systemtypeid,String provisioningenabled) {
		
		log.info("createRolemodel... Datahelper()...");
		QueryParameters queryParameters = new QueryParameters();
		List<String> lstatement = new ArrayList<>();
		
		// The id is read and the node created in separate steps, so two concurrent calls can
		// compute the same systemid.
		Integer iNextid = getNextNodeid(log,"Application","systemid");
		String rolemodelid = String.valueOf(iNextid);

		String statement = "CREATE("
				+ "a:Application {"
				+ "systemid: " + queryParameters.addParameter("systemid",rolemodelid,"a") + ", " 
		 		+ "name: " + queryParameters.addParameter("name",name,"a") + ", "
				+ "description: " + queryParameters.addParameter("description",description,"a") + ", "
				+ "status: " + queryParameters.addParameter("status",status,"a") + ", "
				+ "systemtypeid: " + queryParameters.addParameter("systemtypeid",systemtypeid,"a") + ", "
				+ "provisioningenabled: " + queryParameters.addParameter("provisioningenabled",provisioningenabled,"a") + ", "
				+ "actioninitiatoruniqueid: " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"a") + ", "
				+ "actioninitiatorname: " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"a") + ", "
				+ "actioninitiatoruniqueidpropertyname: " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"a") + ", "
				+ "actioninitiatorobjecttype: " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"a") +						
				"});";

		lstatement.add(statement);
		
		try {
			boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement, queryParameters.getQueryParameters());
			if (success)
				return rolemodelid;
			else 
				return null;

		} catch (GraphException e) {
			e.printStackTrace();
			// On a thrown exception the computed id is returned as if the node had been created;
			// null is returned only when execute reports false.
			return rolemodelid;
	    }

	}

	public static boolean editRoleFolder(GadgetLogger log,String actioninitiatoruniqueid,String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype,
    		String globaluniqueid, String name,String description,String code) {

		QueryParameters queryParameters1 = new QueryParameters();
		
		String statement = "MATCH (s:RoleFolder {globaluniqueid: " + queryParameters1.addParameter("globaluniqueid",globaluniqueid,"s") + " })"
				+ " return s.name as name, s.description as description, s.code as code";
		log.debug("editRoleFolder()...statement: "+queryParameters1.replacePlaceholderParameter(statement));
		
		boolean hasmodify = false;
		try {
			// Loads the stored values first so the update runs only when name, description or code
			// differ. This assumes the folder exists and all three properties are non-null;
			// otherwise getFirstChild or equals throws a runtime exception that is not caught
			// here.
			XML dbentry = Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolefolderss", "rolefolder",queryParameters1.getQueryParameters());
			log.debug("editRoleFolder()...dbentry: "+dbentry);
			String namedb = dbentry.getFirstChild().getValue("name");
			log.debug("editRoleFolder()...namedb: "+namedb);
			if (!namedb.equals(name))
				hasmodify = true;
			String descriptiondb = dbentry.getFirstChild().getValue("description");
			log.debug("editRoleFolder()...descriptiondb: "+descriptiondb);
			if (!descriptiondb.equals(description))
				hasmodify = true;
			String codedb = dbentry.getFirstChild().getValue("code");
			log.debug("editRoleFolder()...codedb: "+codedb);
			if (!codedb.equals(code))
				hasmodify = true;

			log.debug("editRoleFolder()...hasmodify: "+hasmodify);

		} catch (GraphException e) {
			// A failure while reading the current values returns false without attempting the
			// update.
			e.printStackTrace();
			return false;
	    }
		
		// When nothing differs, no write happens and the initiator properties keep their earlier
		// values; the method still returns true.
		if (hasmodify) {
			QueryParameters queryParameters = new QueryParameters();
			List<String> lstatement = new ArrayList<>();
			log.info("editRoleFolder... Datahelper()... edit rolefolder: "+name);
			statement = "MATCH(r:RoleFolder {globaluniqueid: " + queryParameters.addParameter("globaluniqueid",globaluniqueid,"r") + "}) " +
				" set r.name = " + queryParameters.addParameter("name",name,"r") +
				", r.code = " + queryParameters.addParameter("code",code,"r") +
				", r.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"r") + 
				", r.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"r") + 
				", r.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"r") + 
				", r.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"r") + 
				", r.description = " + queryParameters.addParameter("description",description,"r")+";";
		 		
			lstatement.add(statement);
			
			try {
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement, queryParameters.getQueryParameters());
				if (success)
					return true;
				else 
					return false;
	
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
		    }
			
		}

		return true;
	}


	public static boolean editRoleModel(GadgetLogger log,String actioninitiatoruniqueid,String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String systemid,
			String name,String description,String status) {

		QueryParameters queryParameters1 = new QueryParameters();
		
		String statement = "MATCH (s:Application {systemid: " + queryParameters1.addParameter("systemid",systemid,"s") + " })"
				+ " return s.name as name, s.description as description, s.status as status ";
		log.debug("editRoleModel()...statement: "+queryParameters1.replacePlaceholderParameter(statement));
		
		boolean hasmodify = false;
		try {
			// Same compare-before-write approach as for folders, on name, description and status.
			// A missing model or a null stored property throws rather than returning false.
			XML dbentry = Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolemodels", "rolemodel",queryParameters1.getQueryParameters());
			log.debug("editRoleModel()...dbentry: "+dbentry);
			String namedb = dbentry.getFirstChild().getValue("name");
			log.debug("editRoleModel()...namedb: "+namedb);
			if (!namedb.equals(name))
				hasmodify = true;
			String descriptiondb = dbentry.getFirstChild().getValue("description");
			log.debug("editRoleModel()...descriptiondb: "+descriptiondb);
			if (!descriptiondb.equals(description))
				hasmodify = true;
			String statusdb = dbentry.getFirstChild().getValue("status");
			log.debug("editRoleModel()...statusdb: "+statusdb);
			if (!statusdb.equals(status))
				hasmodify = true;

			log.debug("editRoleModel()...hasmodify: "+hasmodify);

		} catch (GraphException e) {
			e.printStackTrace();
			return false;
	    }
		
		// The initiator fields are rewritten only together with a real change. A thrown write
		// error still returns true, as in the other edit and add methods.
		if (hasmodify) {
			QueryParameters queryParameters = new QueryParameters();
			List<String> lstatement = new ArrayList<>();
			log.info("editRoleModel... Datahelper()... edit rolefolder: "+name);
			statement = "MATCH(r:Application {systemid: " + queryParameters.addParameter("systemid",systemid,"r") + "}) " +
				" set r.name = " + queryParameters.addParameter("name",name,"r") +
				", r.description = " + queryParameters.addParameter("description",description,"r") +
				", r.status = " + queryParameters.addParameter("status",status, "r") +
				", r.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"r") + 
				", r.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname",actioninitiatorname,"r") + 
				", r.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"r") + 
				", r.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"r")
				+";"; 		
			lstatement.add(statement);
			
			try {
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement, queryParameters.getQueryParameters());
				if (success)
					return true;
				else 
					return false;
	
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
		    }
			
		}
			
		return true;
	
	}



        //Checks first if role has changed, only if so role gets written in DB
        public static boolean editRole(GadgetLogger log,String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String globaluniqueid, String name, String description, String status, String targetassignment, String permissionassignment, String roleassignment) {

            QueryParameters queryParameters1 = new  QueryParameters();
            String statement = "MATCH (s:Role {globaluniqueid: " + queryParameters1.addParameter("globaluniqueid", globaluniqueid,"s") + " }) return s.name as name, s.description as description, s.status as status, s.targetassignment as targetassignment, s.permissionassignment as permissionassignment, s.roleassignment as roleassignment";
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
                if (!targetassignment.equals(dbentry.getFirstChild().getValue("targetassignment")) || !permissionassignment.equals(dbentry.getFirstChild().getValue("permissionassignment")) || !roleassignment.equals(dbentry.getFirstChild().getValue("roleassignment"))){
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
                        + ", r.targetassignment = " + queryParameters.addParameter("targetassignment", targetassignment,"r")
                        + ", r.permissionassignment = " + queryParameters.addParameter("permissionassignment", permissionassignment,"r")
                        + ", r.roleassignment = " + queryParameters.addParameter("roleassignment", roleassignment,"r")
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




	/**
	 * @category Helper functions to fill popup windows
	 * used for getting subroles
	 * @param log
	 * @param globaluniqueid
	 * @param name
	 * @param status
	 * @param addedSubroles
	 * @return
	 */
	public static XML filterSubrolesForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String status, 
													String addedSubroles) {
		QueryParameters qp = new QueryParameters();
		XML xml = new XML("subroleCollection");
		if (globaluniqueid != null && !globaluniqueid.isEmpty()) {
			String statement = "MATCH (a:Role{globaluniqueid:"+qp.addParameter("globaluniqueid", globaluniqueid, "a")+"})"
					+ "-[:CONTAINS_ROLE]->(subrole:Role) \r\n";
			String where="";
			// no subroles which are set to delete
			if (addedSubroles != null && !addedSubroles.isEmpty()) {
				List<String> deletedIds = new ArrayList<>();
				String[] subroles = addedSubroles.split(";");
				for (String subrole1: subroles) {
					String[] subrole = subrole1.split(",");
					if (subrole[1] != null && subrole[1].equalsIgnoreCase("delete")) {
						deletedIds.add(subrole[0]);
					}
				}
				if (!deletedIds.isEmpty()) {
					where += (where.equals("")?"WHERE ":" AND ");
					where += "(NOT subrole.globaluniqueid IN "+qp.addParameter("deletedids", deletedIds, "subrole")+") ";
				}
			}
			if (!(name == null || name.equals(""))) {
				where += (where.equals("")?"WHERE ":" AND ");
				where += "(tolower(subrole.name) contains "+qp.addParameter("name", name, "subrole")+") ";
			}
			if (!(status == null || status.equals(""))) {
				where += (where.equals("")?"WHERE ":" AND ");
				where += "(subrole.status = "+qp.addParameter("status", status, "subrole")+") ";
			}
			statement += where;
			statement += "RETURN subrole.globaluniqueid as globaluniqueid, subrole.name as name, subrole.status as status \r\n";
			statement += "ORDER BY name";
			try {
				log.debug("filterSubrolesForRoleForEdit...[statement 1]: "+qp.replacePlaceholderParameter(statement));
				xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "subroles", "subrole", qp.getQueryParameters()));
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		if (addedSubroles != null && !addedSubroles.isEmpty()) {
			boolean onlydelete = true;
			String where = "";
			List<String> addedIds = new ArrayList<>();
			String[] subroles = addedSubroles.split(";");
			for (String subrole1: subroles) {
				String[] subrole = subrole1.split(",");
				if (subrole[1] != null && !subrole[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					addedIds.add(subrole[0]);
				}
			}
			if (!addedIds.isEmpty()) {
				where += "WHERE ((subrole.globaluniqueid IN "+qp.addParameter("addedids", addedIds, "subrole")+")  ";
			}
			if (subroles!=null && subroles.length>0) {
				where += " ) ";
			}
			if (!(name == null || name.equals(""))) {
				where += where.equals("") ? "WHERE " : " AND ";
				where += "(tolower(subrole.name) contains "+qp.addParameter("name", name, "subrole")+") ";
			}
			if (!(status == null || status.equals(""))) {
				where += where.equals("") ? "WHERE " : " AND ";
				where += "(subrole.status = "+qp.addParameter("status", status, "subrole")+") ";
			}
			if (!onlydelete) {
				String statement = "MATCH (subrole:Role) "
						+ where
						+ "RETURN subrole.globaluniqueid as globaluniqueid, subrole.name as name, subrole.status as status ORDER BY name \r\n";
				log.debug("filterSubrolesForRoleForEdit...[statement 2]: "+qp.replacePlaceholderParameter(statement));
				try {
					xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "subroles", "subrole", qp.getQueryParameters()));
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
		long countTotal = xml.countNodesByXpath("//subroles/subrole");
		long countFilter = xml.countNodesByXpath("//subroles/subrole[contains(lower-case(name/text()), '"+name+"')]");
		if (countFilter == 0) {
			XML xmlFiltered = new XML("subroles");
			xmlFiltered.appendNode("subrolecount", Long.toString(countTotal));
			xmlFiltered.appendNode("subrolecountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
		else {
			XML xmlFiltered = xml.findNodes("//subroles/subrole[contains(lower-case(name/text()), '"+name+"')]", "subroles");
			xmlFiltered.appendNode("subrolecount", Long.toString(countTotal));
			xmlFiltered.appendNode("subrolecountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
	}

	/**
	 * @category Helper functions to fill popup windows
	 * used to get the roles of an application whose permissions are exactly the given ones
	 * @param log
	 * @param systemid
	 * @param rids: comma separated ids of the permissions
	 * @param excludedSubroles
	 * @return
	 */
	public static XML getMatchingSubrolesForPermissions(GadgetLogger log, String systemid, String rids,
														String excludedSubroles) {
		XML xml = new XML("subroleCollection");
		if (systemid != null && !systemid.isEmpty() && rids != null && !rids.isEmpty()) {
			QueryParameters qp = new QueryParameters();
			List<String> ridList = Arrays.asList(rids.split(","));
			String ridlistParameter = qp.addParameter("ridlist", ridList, "n");
			List<String> excludedIds = new ArrayList<>();
			if (excludedSubroles != null && !excludedSubroles.isEmpty()) {
				for (String excludedSubrole1: excludedSubroles.split(";")) {
					String[] excludedSubrole = excludedSubrole1.split(",");
					if (excludedSubrole.length > 0 && !excludedSubrole[0].isEmpty()) {
						excludedIds.add(excludedSubrole[0]);
					}
				}
			}
			String excludedidsParameter = qp.addParameter("excludedids", excludedIds, "ex");
			String statement = "MATCH (rm:Application {systemid: "+qp.addParameter("systemid", systemid, "rm")+"})"
					+ "-[:OWNS_ROLE]->(subrole:Role)-[:CONTAINS_PERMISSION]->(so:SecurityObject) \r\n"
					+ "WITH subrole, collect(so.globaluniqueid) AS perms \r\n"
					+ "WHERE size(perms) = size("+ridlistParameter+") \r\n"
					+ "  AND size([x IN perms WHERE NOT x IN "+ridlistParameter+"]) = 0 \r\n"
					+ "  AND NOT subrole.globaluniqueid IN "+excludedidsParameter+" \r\n"
					+ "OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(subrole) \r\n"
					+ "OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
					+ "WITH subrole, rf, p, [n IN nodes(p) | n.name] AS names \r\n"
					+ "WITH subrole, \r\n"
					+ "  CASE \r\n"
					+ "    WHEN rf IS NULL OR p IS NULL THEN NULL \r\n"
					+ "    ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + subrole.name \r\n"
					+ "  END AS fullPath \r\n"
					+ "RETURN subrole.globaluniqueid as globaluniqueid, subrole.name as name, subrole.status as status, min(fullPath) AS folderpath \r\n"
					+ "ORDER BY subrole.name";
			try {
				log.debug("getMatchingSubrolesForPermissions...[statement]: "+qp.replacePlaceholderParameter(statement));
				xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "subroles", "subrole", qp.getQueryParameters()));
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		long countTotal = xml.countNodesByXpath("//subroles/subrole");
		XML xmlResult = xml.findNodes("//subroles/subrole", "subroles");
		xmlResult.appendNode("subrolecount", Long.toString(countTotal));
		return xmlResult;
	}
	
	/**
	 * @category Helper functions to fill popup windows
	 * used to get incompatible Roles
	 * @param log
	 * @param globaluniqueid
	 * @param name
	 * @param status
	 * @param addedSubroles
	 * @return 
	 */
	public static XML filterIncompatibleRolesForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String status, 
															String addedSubroles) {
		QueryParameters qp = new QueryParameters();
		XML xml = new XML("subroleCollection");
		if (globaluniqueid != null && !globaluniqueid.isEmpty()) {
			String statement = "MATCH (a:Role{globaluniqueid:"+qp.addParameter("globaluniqueid", globaluniqueid, "a")+"})\r\n" 
					+ "WITH [id IN split(a.add_incompatible_roles, ',') | trim(id)] AS incompatibleIds "
					+ "MATCH (incomp:Role) WHERE incomp.globaluniqueid IN incompatibleIds ";
			String where="";
			// no roles which are set to delete
			if (addedSubroles != null && !addedSubroles.isEmpty()) {
				List<String> deletedIds = new ArrayList<>();
				String[] subroles = addedSubroles.split(";");
				for (String subrole1: subroles) {
					String[] subrole = subrole1.split(",");
					if (subrole[1] != null && subrole[1].equalsIgnoreCase("delete")) {
						deletedIds.add(subrole[0]);
					}
				}
				if (!deletedIds.isEmpty()) {
					where += "AND (NOT incomp.globaluniqueid IN "+qp.addParameter("deletedids", deletedIds, "incomp")+") ";
				}
			}
			if (!(name == null || name.equals(""))) {
				where += "AND (tolower(incomp.name) contains "+qp.addParameter("name", name, "incomp")+") ";
			}
			if (!(status == null || status.equals(""))) {
				where += "AND (incomp.status = "+qp.addParameter("status", status, "incomp")+") ";
			}
			statement += where;
			statement += "RETURN incomp.globaluniqueid as globaluniqueid, incomp.name as name, incomp.status as status \r\n";
			statement += "ORDER BY name";
			try {
				log.debug("filterIncompatibleRolesForRoleForEdit...[statement]: "+qp.replacePlaceholderParameter(statement));
				xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "roles", "role", qp.getQueryParameters()));
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		if (addedSubroles != null && !addedSubroles.isEmpty()) {
			boolean onlydelete = true;
			String where = "";
			List<String> addedIds = new ArrayList<>();
			String[] subroles = addedSubroles.split(";");
			for (String subrole1: subroles) {
				String[] subrole = subrole1.split(",");
				if (subrole[1] != null && !subrole[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					addedIds.add(subrole[0]);
				}
			}
			if (!addedIds.isEmpty()) {
				where += "WHERE ( (incomp.globaluniqueid IN "+qp.addParameter("addedids", addedIds, "incomp")+")  ";
			}
			if (subroles!=null && subroles.length>0) {
				where += " ) ";
			}
			if (!(name == null || name.equals(""))) {
				where += where.equals("") ? "WHERE " : " AND ";
				where += " (tolower(incomp.name) contains "+qp.addParameter("name", name, "incomp")+") ";
			}
			if (!(status == null || status.equals(""))) {
				where += where.equals("") ? "WHERE " : " AND ";
				where += " (incomp.status = "+qp.addParameter("status", status, "incomp")+") ";
			}
			if (!onlydelete) {
				String statement = "MATCH (incomp:Role) "
						+ where
						+ "RETURN incomp.globaluniqueid as globaluniqueid, incomp.name as name, incomp.status as status ORDER BY name \r\n";
				log.debug("filterIncompatibleRolesForRoleForEdit...[statement]: "+qp.replacePlaceholderParameter(statement));
				try {
					xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "roles", "role", qp.getQueryParameters()));
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
		log.debug("filterIncompatibleRolesForRoleForEdit...[xml]: "+xml);
		long countTotal = xml.countNodesByXpath("//roles/role");
		long countFilter = xml.countNodesByXpath("//roles/role[contains(lower-case(name/text()), '"+name+"')]");
		if (countFilter == 0) {
			XML xmlFiltered = new XML("roles");
			xmlFiltered.appendNode("rolecount", Long.toString(countTotal));
			xmlFiltered.appendNode("rolecountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
		else {
			XML xmlFiltered = xml.findNodes("//roles/role[contains(lower-case(name/text()), '"+name+"')]", "roles");
			xmlFiltered.appendNode("rolecount", Long.toString(countTotal));
			xmlFiltered.appendNode("rolecountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
	}
	
	
	
	
	/**
	 * @category Helper functions to get the number of subroles and filtered subroles for roles
	 * @param globaluniqueid
	 * @return
	 */
	public static XML filterSubrolesForRoleCount(String globaluniqueid) {
		String statement = "";
		QueryParameters qp = new QueryParameters();

		statement = "MATCH("
				+ "c:Role{globaluniqueid:"+qp.addParameter("globaluniqueid", globaluniqueid, "c")+"}"
				+ ")-[:CONTAINS_ROLE]->(p:Role) \r\n "
				+ "return count(p) as subrolecount ";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "subrolecounts", "subrolecount", qp.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static XML filterSubrolesForRoleCount(GadgetLogger log, String globaluniqueid, String name) {
		QueryParameters qp = new QueryParameters();
		String statement = "MATCH("
							+ "c:Role{globaluniqueid:"+qp.addParameter("globaluniqueid", globaluniqueid, "c")+"}"
							+ ")-[:CONTAINS_ROLE]->(p:Role) \r\n ";		
				
		if (!(name == null || name.equals(""))) {
			statement += " WHERE tolower(p.name) contains "+qp.addParameter("name1", name, "p") + "\r\n";
		}
		statement += "RETURN \r\n"
						+ "count(p) as subrolecountfilter";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "subrolecounts", "subrolecountfilter", qp.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * @category Helper functions to get the number of roles for folders
	 * @param log
	 * @param globaluniqueid
	 * @return
	 */
	public static XML filterRolesForFolderCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters qp = new QueryParameters();
		statement = "MATCH("
							+ "c:RoleFolder{globaluniqueid:"+qp.addParameter("globaluniqueid", globaluniqueid, "c")+"}"
							+ ")-[:INCLUDES_ROLE]->(p:Role) \r\n "
							+ "return count(p) as rolecount ";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", qp.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
		/**
		 * @param log
		 * @param actioninitiatoruniqueid
		 * @param actioninitiatorname
		 * @param actioninitiatoruniqueidpropertyname
		 * @param actioninitiatorobjecttype
		 * @param globaluniqueid_role
		 * @param request_add_whitelist_rule_self: selfmade whitelist-rule 
		 * @param request_add_whitelist_rule_self_name: selfmade whitelist -rule
		 * @param request_add_blacklist_rule_self: selfmade blacklist-rule
		 * @param request_add_blacklist_rule_self_name: selfmade blacklist-rule
		 * @param request_add_whitelist_rule_other: whitelist-rule from another mangager
		 * @param request_add_whitelist_rule_other_name: whitelist-rule from another manager
		 * @param request_add_blacklist_rule_other: blacklist-rule from another manager
		 * @param request_add_blacklist_rule_other_name: blacklist-rule from another manager
		 * @return
		 **/	
	public static boolean saveRoleOrderConditions(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, 
													String actioninitiatorobjecttype, String globaluniqueid_role, 
													// self whitelist rules
													String request_add_whitelist_rule_self, String request_add_whitelist_rule_self_name,
													// self blacklist rules
													String request_add_blacklist_rule_self, String request_add_blacklist_rule_self_name,
													// other whitelist rules
													String request_add_whitelist_rule_other, String request_add_whitelist_rule_other_name,
													// other blacklist rules
													String request_add_blacklist_rule_other, String request_add_blacklist_rule_other_name) {
		
		
		QueryParameters qp = new QueryParameters();
		// save order conditions for role
		String statement = 
							  "MATCH (r:Role {globaluniqueid: "+qp.addParameter("globaluniqueid",globaluniqueid_role,"r")+"}) "
							+ "\r\n"
							+ "set r.actioninitiatoruniqueid = "+qp.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"r")
								+ ", "
							+ "r.actioninitiatorobjecttype = "+qp.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"r")
								+ ", "
							+ "r.actioninitiatorname = "+qp.addParameter("actioninitiatorname",actioninitiatorname,"r")
								+ ", "
							+ "r.actioninitiatoruniqueidpropertyname = "+qp.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"r")
								+ ",\r\n "
							+ "r.requirements_for_add = 'true'"
								+ ",\r\n "
							+ "r.request_add_whitelist_rule_self = "+qp.addParameter("request_add_whitelist_rule_self",request_add_whitelist_rule_self,"r")
								+ ",\r\n "
							+ "r.request_add_whitelist_rule_self_name = "+qp.addParameter("request_add_whitelist_rule_self_name",request_add_whitelist_rule_self_name,"r")
								+ ",\r\n "
							+ "r.request_add_blacklist_rule_self = "+qp.addParameter("request_add_blacklist_rule_self",request_add_blacklist_rule_self,"r")
								+ ",\r\n "
							+ "r.request_add_blacklist_rule_self_name = "+qp.addParameter("request_add_blacklist_rule_self_name",request_add_blacklist_rule_self_name,"r")
								+ ",\r\n "
							+ "r.request_add_whitelist_rule_other = "+qp.addParameter("request_add_whitelist_rule_other",request_add_whitelist_rule_other,"r")
								+ ",\r\n "
							+ "r.request_add_whitelist_rule_other_name = "+qp.addParameter("request_add_whitelist_rule_other_name",request_add_whitelist_rule_other_name,"r")
								+ ",\r\n "
							+ "r.request_add_blacklist_rule_other = "+qp.addParameter("request_add_blacklist_rule_other",request_add_blacklist_rule_other,"r")
								+ ",\r\n "
							+ "r.request_add_blacklist_rule_other_name = "+qp.addParameter("request_add_blacklist_rule_other_name",request_add_blacklist_rule_other_name,"r")
								+ "\r\n "
							;
		try {
			log.debug("saveRoleOrderConditions...[statement]: "+statement);
			Roles.dacconnection.dacsystemdb().db().execute(statement, qp.getQueryParameters());
		}
		catch (GraphException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	
	/**	
	 * @param log
	 * @param actioninitiatoruniqueid
	 * @param actioninitiatorname
	 * @param actioninitiatoruniqueidpropertyname
	 * @param actioninitiatorobjecttype
	 * @param globaluniqueid_role
	 * @param subrolesString: entries "globaluniqueid,operation" separated by ";"
	 * @return
	 */
	public static boolean saveRoleRoles(GadgetLogger log, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, 
								String actioninitiatorobjecttype, String globaluniqueid_role, String subrolesString) {
		QueryParameters qp = new QueryParameters();
		
		ActionInitiatorObject actionInitiatorObject;
		// save subrole relations
		if (!(subrolesString == null || subrolesString.isEmpty())) {
			String[] subroles = subrolesString.split(";");
			List<String> subroleCollection_delete = new ArrayList<>();
			List<String> subroleCollection_add = new ArrayList<>();
			for (String subrole1: subroles) {	
				String[] subrole = subrole1.split(",");
				String globaluniqueid = subrole[0];
				String operation = subrole[1];
				// check if to delete or to add subrole to role
				if (operation!= null && operation.equalsIgnoreCase("delete")) {
					subroleCollection_delete.add(globaluniqueid);
				}
				else {
					subroleCollection_add.add(globaluniqueid);
				}
			}
			
			// remove subroles from Role
			if (!subroleCollection_delete.isEmpty()) {
				String statement_subroles_delete =
						  "MATCH (r:Role {globaluniqueid: "+qp.addParameter("globaluniqueid",globaluniqueid_role,"r")+"}) "
						+ "\r\n"
						+ "OPTIONAL MATCH (r)-[r_delete:CONTAINS_ROLE]->(role_delete:Role) "
						+ "WHERE role_delete.globaluniqueid IN "+qp.addParameter("subroleids_delete",subroleCollection_delete,"role_delete")+" "
						+ "DELETE r_delete ";
				
				actionInitiatorObject = new ActionInitiatorObject(
																	actioninitiatoruniqueid, actioninitiatorname, 
																	actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype
																 );
				
				try {
					log.debug("saveRoleRoles...[statement_subroles_delete]: "+statement_subroles_delete);
					Roles.dacconnection.dacsystemdb().db().execute(statement_subroles_delete, qp.getQueryParameters(),
																	new Metadata(new ActionObject[]{actionInitiatorObject})
																   );
				}
				catch (GraphException e) {
					e.printStackTrace();
					return false;
				}
			}
			// add subroles to Roles
			if (!subroleCollection_add.isEmpty()) {
				String statement_subroles_add =
						  "MATCH (r:Role {globaluniqueid:"+qp.addParameter("globaluniqueid",globaluniqueid_role,"r")+"}) "
						+ "\r\n"
						+ "OPTIONAL MATCH (subrole_add:Role) "
						+ "WHERE subrole_add.globaluniqueid IN "+qp.addParameter("subroleids_add",subroleCollection_add,"subrole_add")+" \r\n"
						+ "MERGE (r)-[rel:CONTAINS_ROLE]->(subrole_add) "
						+ "set rel.actioninitiatoruniqueid = "+qp.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid,"rel")
							+ ", "
						+ "rel.actioninitiatorobjecttype = "+qp.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype,"rel")
							+ ", "
						+ "rel.actioninitiatorname = "+qp.addParameter("actioninitiatorname",actioninitiatorname,"rel")
							+ ", "
						+ "rel.actioninitiatoruniqueidpropertyname = "+qp.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname,"rel")
						;
				
				try {
					log.debug("saveRoleRoles...[statement_subroles_add]: "+statement_subroles_add);
					Roles.dacconnection.dacsystemdb().db().execute(statement_subroles_add, qp.getQueryParameters());
				}
				catch (GraphException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}


	
	/**
	 * Counts the roles linked to the folder, optionally narrowed by a lower-case substring of
	 * the role name. Returns the first child of the result (the count node), or null if the query
	 * throws a GraphException.
	 */
	public static XML filterRolesForFolderCount(GadgetLogger log, String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement:
		String statement = "MATCH(c:RoleFolder{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:INCLUDES_ROLE]->(p:Role) \r\n ";
		
		// A null or empty name adds no WHERE clause, so every role in the folder is counted.
		if (name != null && !name.equals("")) {
			statement += " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + "\r\n";				
		}
		
		statement += "RETURN \r\n" +
			"count(p) as rolecount";
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement,"rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	/*
	 * Liste aller Rollen, die zu dem übergebenen Rollenordner gehören.  
	 */
	public static XML filterRolesForFolderForEdit(GadgetLogger log, String globaluniqueid, String name, String addedRoles) {
		QueryParameters queryParameters = new QueryParameters();
		
		XML xml = new XML("roleCollection");
		
		// Query 1: Querying database
		String statement = "";
		// A null or empty folder id skips the database query, so only the added roles from query 2
		// can appear.
		if (globaluniqueid != null && !globaluniqueid.isEmpty()) {
			// Build statement:		
			statement = "MATCH (a:RoleFolder{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:INCLUDES_ROLE]->(role:Role) \r\n";
			
			// Rollen, die hinzugefügt UND wieder entfernt wurden, werden nicht berücksichtigt. 
			if (addedRoles != null && !addedRoles.isEmpty()) { 
				String whereClause = "";			
				// The addedRoles format is "id,action" pairs joined by ';', e.g.
				// "r1,delete;r2,add". Each entry must contain a comma, otherwise role[1] is out of
				// bounds. Any action other than "delete" (case-insensitive) counts as an addition.
				String[] roles = addedRoles.split(";");
				int index = 0;
				for (String s : roles) {
					String role[] = s.split(",");
					if (role[1] != null && role[1].equalsIgnoreCase("delete")) {
						whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
						// The exclusions are joined with AND, so a role is dropped if it matches
						// any deleted id. For "r1,delete;r3,delete" this gives WHERE (id <>
						// $deletedrole0) AND (id <> $deletedrole1).
						whereClause += "(role.globaluniqueid <> " + queryParameters.addParameter("deletedrole" + index++, role[0], "role") + ") ";
					}
				}
								
				// ... und anhängen. 
				statement += whereClause;
			}
			
			// ... und jetzt abschließen. 
			statement += "RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status \r\n";
			statement += "ORDER BY name";
			
			// Query
			try {
				xml.appendXML(
					Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters())
				);		
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		
		// Query 2: Rollen, die hinzugefügt wurden und nicht gelöscht.
		if (addedRoles != null && !addedRoles.isEmpty()) {
			// This stays true when every entry is a deletion, and then query 2 is skipped entirely
			// because its WHERE clause would be empty and match every Role.
			boolean onlydelete = true;
			
			String whereClause = "";			
			String[] roles = addedRoles.split(";");
			// The parameter names "addedrole"+index differ from "deletedrole"+index, so both
			// queries can share one QueryParameters instance without collisions.
			int index = 0;
			for (String s : roles) {
				String role[] = s.split(",");
				if (role[1] != null && !role[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					
					// The added ids are joined with OR, so any listed id matches.
					whereClause += (whereClause.equals("") ? "WHERE " : " OR ");					
					whereClause += "(role.globaluniqueid = " + queryParameters.addParameter("addedrole" + index++, role[0], "role") + ") ";
				}
			}
									
			if (!onlydelete) {	
				// Build statement: 	
				statement = "MATCH (role:Role) \r\n" + whereClause +
					"RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status ORDER BY name \r\n";
				
				// Query
				try {
					xml.appendXML(
						Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters())
					);		
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
	
		// Jetzt XPath auf das XML absetzen und Gesamtanzahl ermitteln. 	
		long countTotal = xml.countNodesByXpath("//roles/role");
		
		// Und filtern...		
		long countFilter = xml.countNodesByXpath("//roles/role[contains(lower-case(name/text()), '" + (name == null ? null : name.replace("'", "''")) + "')]");
		// When the filter matches nothing, only the two counts are returned under a new "roles"
		// root, with no role nodes. The element names here are "foldercount" and
		// "foldercountfilter", while the branch with results uses "rolecount" and
		// "rolecountfilter".
		if (countFilter == 0) {
			// Szenario 1: Filter liefert keine Ergebnisse 
			XML xmlFiltered =  new XML("roles");
									
			xmlFiltered.appendNode("foldercount",  Long.toString(countTotal));
			xmlFiltered.appendNode("foldercountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;
		} else {
			// Szenario 2: irgendwelche Ergebnisse
			XML xmlFiltered = xml.findNodes("//roles/role[contains(lower-case(name/text()), '" + (name == null ? null : name.replace("'", "''")) + "')]", "subroles");					
						
			xmlFiltered.appendNode("rolecount",  Long.toString(countTotal));
			xmlFiltered.appendNode("rolecountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;	
		}
	}

	/**
	 * Lists the roles of a folder, sorted by name. The output is capped at 10 rows unless showall
	 * equals "true" (case-insensitive); null or any other value keeps the cap. Returns null on
	 * GraphException.
	 */
	public static XML filterRolesForFolder(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement:
		String statement = "MATCH(a:RoleFolder{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:INCLUDES_ROLE]->(p:Role) \r\n ";
		
		if (name != null && !name.equals("")) {
			statement += " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + " \r\n";				
		}
		
		statement += "RETURN \r\n" +
			"p.name AS name, \r\n " +
			"p.globaluniqueid AS globaluniqueid,\r\n" +
			"p.status AS status \r\n" +
			"order by p.name asc";
					
		// The cap is appended after ORDER BY, so the 10 rows returned are the first 10 by name.
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}

	/*
	 * Liste aller Subrollen der übergebenen Rolle. 
	 */
	public static XML filterSubrolesForRole(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement:
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:CONTAINS_ROLE]->(p:Role) \r\n ";
		
		if (name != null && !name.equals("")) {
			// Only the stored name is lowercased here, so a name containing uppercase letters
			// never matches.
			statement += " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + " \r\n";				
		}
		
		statement += "RETURN \r\n" +
			"p.name AS name, \r\n " +
			"p.globaluniqueid AS globaluniqueid,\r\n" +
			"p.status AS status \r\n" +
			"order by p.name asc";
					
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}

	/**
	 * Counts all persons responsible for the role, with no filters. Returns the count node, or
	 * null on GraphException.
	 */
	public static XML filterResponsiblesForRoleCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		
		
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n return count(p) as personcount ";
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}

	/**
	 * This overload counts only the persons that pass the name and org unit filters. The name and
	 * org unit values are compared against the precomputed lowercase properties (surnamelow,
	 * givennamelow, namelow), so they must be passed in lowercase.
	 */
	public static XML filterResponsiblesForRoleCount(GadgetLogger log, String globaluniqueid, String name, String orgunit) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement
		String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";
		
		if (name != null && !name.equals("")) {
			statement += " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";				
		}
		
		// "with p" closes the scope of the name WHERE and drops the Role variable c, so c can be
		// reused below for the Company.
		statement += 
		"with p \r\n" + 
		"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
		"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
		"WITH p, c, o1, o2, o3, o4, o5 ";
				 		
		// A level with no org unit yields null for CONTAINS. The person is kept only if at least
		// one of the five levels matches.
		if (orgunit != null && !orgunit.isEmpty()) {
			statement +=
				" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
				"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
				"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
				"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
				"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
		
		statement += 
			"RETURN \r\n" +
			"count(p) as personcountfilter";
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	/**
	 * Responsible persons of the role, with company and up to five org unit levels. Capped at 10
	 * rows unless showall is "true".
	 */
	public static XML filterResponsiblesForRole(GadgetLogger log, String globaluniqueid, String name, String orgunit, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		// Build statement
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})<-[:IS_ROLERESPONSIBLE]-(p:Person) \r\n ";
		
		if (name != null && !name.equals("")) {
			statement += " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";				
		}
		
		// OPTIONAL MATCH keeps persons without a company or org unit, returning null columns for
		// the missing parts instead of dropping the person.
		statement += 
			"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
			"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
			"WITH p, c, o1, o2, o3, o4, o5 ";	
					
		if (orgunit != null && !orgunit.isEmpty()) {
			statement +=
				" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
				"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
				"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
				"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
				"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
	
		statement += 
			"RETURN \r\n" +
			"p.username AS username, \r\n " +
			"p.globaluniqueid AS globaluniqueid,\r\n" +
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
						
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
					
		// Query
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "persons", "person", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null; 
	}
	
	/*
	 * Liste aller Verantwortlichen, die zu der übergebenen Rolle gehören.  
	 */
	public static XML filterResponsiblesForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String status, String orgunit, String addedResponsibles) {
		QueryParameters queryParameters = new QueryParameters();
		
		XML xml = new XML("responsibleCollection");
		
		// Query 1: Querying database
		String statement = "";
		if (globaluniqueid != null && !globaluniqueid.isEmpty()) {
			// Build statement:		
			statement = "MATCH (a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "d") + "})<-[:IS_ROLERESPONSIBLE]-(responsible:Person) \r\n";
			
			// Verantwortliche, die hinzugefügt UND wieder entfernt wurden, werden nicht berücksichtigt. 
			String whereClause = "";
			// Uses the same "id,action" format as the role list, and each entry must contain a
			// comma.
			if (addedResponsibles != null && !addedResponsibles.isEmpty()) {							
				String[] responsibles = addedResponsibles.split(";");
				int index = 0;
				for (String s : responsibles) {
					String responsible[] = s.split(",");
					if (responsible[1] != null && responsible[1].equalsIgnoreCase("delete")) {
						whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause += "(responsible.globaluniqueid <> " + queryParameters.addParameter("deletedresponsible" + index++, responsible[0], "responsible") + ") ";
					}
				}								
			}
			
			// Name and status conditions are ANDed onto the deletion exclusions, keeping one WHERE
			// clause before the OPTIONAL MATCH lines.
			if (name != null && !name.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(tolower(responsible.surname) contains " + queryParameters.addParameter("name1", name, "responsible") + " or tolower(responsible.givenname) contains " + queryParameters.addParameter("name2", name, "responsible") + " ) ";
			}
			
			if (status != null && !status.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(responsible.status = " + queryParameters.addParameter("status1", status, "responsible") + ") ";			
			}
			
			// ... und anhängen. 
			statement += whereClause;
			
			statement += 
				"OPTIONAL MATCH(responsible)-[:EMPLOYED_BY]->(c:Company) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
				"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
				"WITH responsible, c, o1, o2, o3, o4, o5 ";
			
			if (orgunit != null && !orgunit.isEmpty()) {
				statement +=
					" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
					"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
					"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
					"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
					"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
			}
			
			// ... und jetzt abschließen. 
			statement += 
				"RETURN responsible.globaluniqueid as globaluniqueid, responsible.surname as surname, responsible.givenname as givenname, responsible.status as status, " +
				"responsible.statusreason as statusreason, responsible.statusadditional as statusadditional, responsible.type as type, c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 \r\n";
			
			statement += "ORDER BY surname, givenname";
			
			// Query
			try {
				// The debug output shows the statement with the parameter values substituted; the
				// query itself is still executed with parameters.
				log.debug("filterResponsiblesForRoleForEdit...[statement 1]: " + queryParameters.replacePlaceholderParameter(statement));
				xml.appendXML(
					Roles.dacconnection.dacsystemdb().db().getXML(statement, "responsibles", "responsible", queryParameters.getQueryParameters())
				);		
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}
		
		// Query 2: Verantwortliche, die hinzugefügt wurden und nicht gelöscht.
		if (addedResponsibles != null && !addedResponsibles.isEmpty()) {
			boolean onlydelete = true;
			
			String whereClause = "";
			
			// The parameter names used here (addedresponsible*, name3/name4, status2) differ from
			// those in query 1, because both queries share one QueryParameters instance. The
			// orgunit parameters repeat the same names with the same value.
			String[] responsibles = addedResponsibles.split(";");
			int index = 0;
			for (String s : responsibles) {
				String responsible[] = s.split(",");
				if (responsible[1] != null && !responsible[1].equalsIgnoreCase("delete")) {
					onlydelete = false;
					
					// The OR group is opened with "WHERE (" so that the name and status conditions
					// ANDed below apply to the whole group. This gives WHERE ((id=$a0) OR
					// (id=$a1)) AND (...).
					whereClause += (whereClause.equals("") ? "WHERE ( " : " OR ");					
					whereClause += "(responsible.globaluniqueid = " + queryParameters.addParameter("addedresponsible" + index++, responsible[0], "responsible") + ") ";
				}
			}
			
			// The split array is never empty, so the closing parenthesis is always added. When
			// every entry is a deletion, onlydelete stays true and this clause is never used.
			if (responsibles != null && responsibles.length > 0) {
				whereClause += " ) ";
			}
			
			if (name != null && !name.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");					
				whereClause += "(tolower(responsible.surname) contains " + queryParameters.addParameter("name3", name, "responsible") + " or tolower(responsible.givenname) contains " + queryParameters.addParameter("name4", name, "responsible") + " ) ";
			}
			
			if (status != null && !status.equals("")) {
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(responsible.status = " + queryParameters.addParameter("status2", status, "responsible") + ") ";
			}
			
			
			// Query 2 matches persons by id across the whole graph, not by their relation to the
			// role, because these assignments are not yet stored.
			if (!onlydelete) {	
				// Build statement: 	
				statement = "MATCH (responsible:Person) \r\n" + whereClause +
					"OPTIONAL MATCH(responsible)-[:EMPLOYED_BY]->(c:Company) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" +
					"OPTIONAL MATCH(responsible)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n" +  
					"WITH responsible, c, o1, o2, o3, o4, o5 ";
			
				if (orgunit != null && !orgunit.isEmpty()) {
					statement +=
						" WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) " +
						"or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) " +
						"or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) " +
						"or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) " +
						"or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
				}
			
				statement += "RETURN responsible.globaluniqueid as globaluniqueid, responsible.surname as surname, responsible.givenname as givenname, responsible.status as status, " +
					"responsible.statusreason as statusreason, responsible.statusadditional as statusadditional, responsible.type as type, " +
					"c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 " +
					"ORDER BY surname, givenname \r\n";
			
				// Query
				try {
					log.debug("filterResponsiblesForRoleForEdit...[statement 2]: " + queryParameters.replacePlaceholderParameter(statement));
					xml.appendXML(
						Roles.dacconnection.dacsystemdb().db().getXML(statement, "responsibles", "responsible", queryParameters.getQueryParameters())
					);		
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}
	
		// Jetzt XPath auf das XML absetzen und Gesamtanzahl ermitteln. 	
		long countTotal = xml.countNodesByXpath("//responsibles/responsible");
		
		// Und filtern...		
		long countFilter = xml.countNodesByXpath("//responsibles/responsible[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + (name == null ? null : name.replace("'", "''")) + "')]");
		// When the filter matches nothing, only the total and filtered counts are returned under a
		// new "responsibles" root, with no person nodes.
		if (countFilter == 0) {
			XML xmlFiltered =  new XML("responsibles");
									
			xmlFiltered.appendNode("responsiblecount",  Long.toString(countTotal));
			xmlFiltered.appendNode("responsiblecountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;
		} else {
			// The XPath matches against "surname,givenname" in lowercase, so an input like "doe,j"
			// can span both names.
			XML xmlFiltered = xml.findNodes("//responsibles/responsible[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + (name == null ? null : name.replace("'", "''")) + "')]", "responsibles");
			
			xmlFiltered.appendNode("responsiblecount",  Long.toString(countTotal));
			xmlFiltered.appendNode("responsiblecountfilter",  Long.toString(countFilter));
			
			return xmlFiltered;	
		}
	}



	public static XML filterRemainingPersons(GadgetLogger log, String name, String addedpersons, String existingpersons, String showall, String orgunit) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (person:Person) ";
		
		if (name != null && !name.equals("")) {
			where_clause = " WHERE tolower(person.surname + ', ' + person.givenname) contains " + queryParameters.addParameter("name", name, "person") + "\r\n";
		}
		if (addedpersons != null && !addedpersons.equals("")) {
			//addedpersons: "{d1728d76-5f5b-4d4c-be72-f4b319c56b08},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String personcollection = "";
			String[] _persons = addedpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					personcollection = personcollection + (personcollection.equals("") ? "" : ",");
					personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedpersons;
		}		
		if (existingpersons != null && !existingpersons.equals("")) {
			String personcollection = "";
			String[] _persons = existingpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				personcollection = personcollection + (personcollection.equals("") ? "" : ",");
				personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingpersons;
		}
		
		statement = statement + where_clause;
		statement = statement + "OPTIONAL MATCH(person)-[:EMPLOYED_BY]->(c:Company) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) " +
								"\r\nWITH person, c, o1, o2, o3, o4, o5 ";
		if (orgunit != null && !orgunit.isEmpty()) {
			statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) ";
			statement = statement + "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) ";
			statement = statement + "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) ";
			statement = statement + "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) ";
			statement = statement + "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
		statement = statement + "RETURN person.globaluniqueid as globaluniqueid, person.surname as surname, person.givenname as givenname, person.status as status, person.statusreason as statusreason, person.statusadditional as statusadditional, person.type as type, c.name as companyname, o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5 ORDER BY surname, givenname ";
		
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement = statement + " limit 10";
		}

		log.debug("filterRemainingPersons...[statement]: " + queryParameters.replacePlaceholderParameter(statement));

		try {
			
			XML _return = Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "persons", "person", queryParameters.getQueryParameters());

			return _return;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }

	public static XML filterRemainingPersonsCount(GadgetLogger log, String addedpersons, String existingpersons) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (person:Person) ";
				
		if (addedpersons != null && !addedpersons.equals("")) {
			//addedpersons: "{d1728d76-5f5b-4d4c-be72-f4b319c56b08},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String personcollection = "";
			String[] _persons = addedpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					personcollection = personcollection + (personcollection.equals("") ? "" : ",");
					personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedpersons;
		}		
		if (existingpersons != null && !existingpersons.equals("")) {
			String personcollection = "";
			String[] _persons = existingpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				personcollection = personcollection + (personcollection.equals("") ? "" : ",");
				personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingpersons;
		}
		
		statement = statement + where_clause;
		statement = statement + "RETURN count(person) as personcount";
				
		try {
			return Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }	

	public static XML filterRemainingPersonsCount(GadgetLogger log, String name, String addedpersons, String existingpersons, String orgunit) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (person:Person) ";
		
		if (name != null && !name.equals("")) {
			where_clause = " WHERE tolower(person.surname + ', ' + person.givenname) contains " + queryParameters.addParameter("name", name, "person") + "\r\n";
		}
		if (addedpersons != null && !addedpersons.equals("")) {
			//addedpersons: "{d1728d76-5f5b-4d4c-be72-f4b319c56b08},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String personcollection = "";
			String[] _persons = addedpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					personcollection = personcollection + (personcollection.equals("") ? "" : ",");
					personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedpersons;
		}		
		if (existingpersons != null && !existingpersons.equals("")) {
			String personcollection = "";
			String[] _persons = existingpersons.split(";");
			for (String _person : _persons) {
				String[] items = _person.split(",");
				String globaluniqueid = items[0];
				personcollection = personcollection + (personcollection.equals("") ? "" : ",");
				personcollection = personcollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingpersons = "NOT (person.globaluniqueid IN [" + personcollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingpersons;
		}
		statement = statement + where_clause;
		statement = statement + "OPTIONAL MATCH(person)-[:EMPLOYED_BY]->(c:Company) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) " +
								"\r\nOPTIONAL MATCH(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) " +
								"\r\nWITH person, c, o1, o2, o3, o4, o5 ";
		if (orgunit != null && !orgunit.isEmpty()) {
			statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) ";
			statement = statement + "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) ";
			statement = statement + "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) ";
			statement = statement + "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) ";
			statement = statement + "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) ";
		}
		statement = statement + "RETURN count(person) as personcountfilter";
				
		try {
			return Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }

	public static XML filterRemainingPersonsForRole(GadgetLogger log, String name, String addedpersons, String existingpersons, String showall, String orgunit, String globaluniqueidrole, String personuniqueid, String type) {
		
		List<String> personFields = Arrays.asList("globaluniqueid","surname","givenname","status","statusreason","statusadditional","type",
											  "companyname", "department1", "department2", "department3", "department4", "department5");
		
		Graph db = Roles.dacconnection.dacsystemdb().db();
			
		Role role = de.melvinia.plugin.daccord.extensions.accounts.definitions.Role.getByGUID(db, globaluniqueidrole);
		
		if (role == null) return null;
		
		try {
			XML persons = role.getRemainingPersonsXML(db, name, parsePersonIds(addedpersons, true), parsePersonIds(existingpersons, false), orgunit, personuniqueid, personFields);

			int personCountTotal = persons.count();
			
			// quotes are doubled so the name stays inside the XPath string literal
			String safeName = name != null ? name.replace("'", "''") : "";

			long personCountFilter = persons.countNodesByXpath(
				"//persons/person[contains(lower-case(concat(surname/text(),',',givenname/text())), '" +
				safeName +
				"')]");

			// showall - Return all elements, otherwise up to 10
			if (showall != null && showall.equalsIgnoreCase("true")) {
				persons.appendNode("personcount", Integer.toString(personCountTotal));
				persons.appendNode("personcountfilter", Long.toString(personCountFilter));
				return persons;
			} else {
				XML persons2 = persons.findNodes(
					"//persons/person[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + 
					safeName + 
						"')][position() >= 0 and position() < 11]", 
					"persons");
				persons2.appendNode("personcount", Integer.toString(personCountTotal));
				persons2.appendNode("personcountfilter", Long.toString(personCountFilter));
				return persons2;
			}
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }

	private static List<String> parsePersonIds(String personsString, boolean skipDelete) {
		List<String> ids = new ArrayList<>();

		for (String entry : personsString.split(";")) {
			String[] parts = entry.split(",");

			if (skipDelete && parts.length > 1 && parts[1].equalsIgnoreCase("delete")) {
				continue;
			}

			ids.add(parts[0]);
		}

		return ids;
	}

	public static XML filterRemainingRoles(GadgetLogger log, String name, String foldername, String addedroles, String existingroles, String showall, String systemid, String parentroleid) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
	    String statement = "WITH " + queryParameters.addParameter("parentroleid", parentroleid, "app") + 
	                       " AS parentroleid " + 
	                       "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + 
	                       queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		
		if (name != null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		if (addedroles != null && !addedroles.equals("")) {
			//addedroles: "{5af0adbc-3878-4994-8c90-fa8f245f3021},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String rolecollection = "";
			String[] _roles = addedroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
					rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedroles;
		}		
		if (existingroles != null && !existingroles.equals("")) {
			String rolecollection = "";
			String[] _roles = existingroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
				rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingroles;
		}
		
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n" +
							 " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n" +
							 "WITH role, rf, p, [n IN nodes(p) | n.name] AS names, parentroleid \r\n" +
							 "WITH role, \r\n" + 
							 "      CASE \r\n" + 
							 "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n" +
							 "       ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n" +
							 "      END AS fullPath, parentroleid \r\n";
		
		if (foldername != null && !foldername.equals("")) {
			path_clause = path_clause + " WHERE fullPath IS NOT NULL \r\n" +
					    "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}
		
		statement = statement + where_clause + path_clause + 
							 "WITH role, min(fullPath) AS fullPath, parentroleid " + 
                             "OPTIONAL MATCH (parentRole:Role {globaluniqueid: parentroleid})\r\n" +
                             "\tWITH parentroleid, role, fullPath, parentRole,\r\n"+
						     "     CASE\r\n"+
						     "       WHEN parentRole IS NULL THEN false\r\n"+
						     "       WHEN parentRole.globaluniqueid = role.globaluniqueid THEN true\r\n"+
						     "       ELSE EXISTS {\r\n"+
						     "         MATCH (parentRole)-[:CONTAINS_ROLE*1..]->(role)\r\n"+
						     "       }\r\n"+
						     "     END AS roleloop "+
							 "RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status, fullPath AS folderpath, roleloop ORDER BY name ";
		
		if (showall == null || !showall.equalsIgnoreCase("true")) {
			statement = statement + " limit 10";
		}

		try {

			log.debug("filterRemainingRoles...[statement]: " + queryParameters.replacePlaceholderParameter(statement));

			XML _return = Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "roles", "role", queryParameters.getQueryParameters());

			return _return;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }
	
	public static XML filterRemainingRolesCount(GadgetLogger log, String addedroles, String existingroles, String systemid) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
				
		if (addedroles != null && !addedroles.equals("")) {
			//addedroles: "{5af0adbc-3878-4994-8c90-fa8f245f3021},add; {d1728d76-5f5b-4d4c-be72-f4b319c56b08},delete"
			String rolecollection = "";
			String[] _roles = addedroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				String operation = items[1];
				if (operation != null && !operation.equalsIgnoreCase("delete")) {
					rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
					rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereaddedroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereaddedroles;
		}		
		if (existingroles != null && !existingroles.equals("")) {
			String rolecollection = "";
			String[] _roles = existingroles.split(";");
			for (String _role : _roles) {
				String[] items = _role.split(",");
				String globaluniqueid = items[0];
				rolecollection = rolecollection + (rolecollection.equals("") ? "" : ",");
				rolecollection = rolecollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereexistingroles = "NOT (role.globaluniqueid IN [" + rolecollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereexistingroles;
		}
		
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n" +
							 " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n" +
							 "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n" +
							 "WITH role, \r\n" + 
							 "      CASE \r\n" + 
							 "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n" +
							 "       ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n" +
							 "      END AS fullPath \r\n";
		
		statement = statement + where_clause + path_clause + "WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecount";
				
		try {
			return Roles.dacconnection.dacsystemdb().db()
					.getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
    }


	
	// Roles
	public static XML filterRemainingRolesCount(GadgetLogger log, String name, String foldername, String addedRoles, String existingRoles, String systemid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		if (name!=null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			// addedRoles is a list of entries separated by ';', each written as
			// globaluniqueid,operation. Every entry must contain a comma, because role[1] is read
			// without a length check. Example: "a1,add;b2,delete" excludes only a1.
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				// Entries marked "delete" (in any letter case) are left out, so those roles show
				// up again as candidates. If every entry is a delete, the list becomes "IN []".
				// NOT of that is true for every role, so nothing is excluded.
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					// The index rises only for kept entries, so the parameter names addedrole0,
					// addedrole1, ... have no gaps. The names must stay distinct from
					// existingrole* because both sets share one QueryParameters.
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			// The first filter to be added opens the WHERE. Any later filter is joined with AND,
			// so the filters can be added in any order.
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			// existingRoles uses the same ';' and ',' layout, but only the first field is read.
			// The entries carry no operation, so every listed role is always excluded.
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath \r\n";
		
		if (foldername!=null && !foldername.equals("")) {
			// This WHERE sits after a WITH, so it drops path rows before the grouping. When
			// foldername is given, roles with no folder are excluded from the count.
			path_clause += " WHERE fullPath IS NOT NULL \r\n"
							+ "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}

		// Grouping on role collapses the many path rows into one row per role, keeping the
		// lexicographically smallest path. Without this step count(role) would count every path
		// instead of every role.
		statement += where_clause + path_clause + " WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecountfilter";
		
		try {
			// The count query returns a single row, so only the first child element is handed
			// back. On a GraphException the trace is printed and the method returns null, so
			// callers must handle null.
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static XML filterRemainingRolesForRole(GadgetLogger log, String globaluniqueid_role, String name, String foldername, String addedRoles, String existingRoles, String showall, String systemid, String parentroleid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		// parentroleid is carried through every WITH. Each WITH starts a new scope, so any WITH
		// that leaves it out makes it unavailable to the later roleloop check.
		String statement = "WITH " + queryParameters.addParameter("parentroleid", parentroleid, "app") + " AS parentroleid MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		// The role being edited is always excluded. Because this WHERE is always set, every later
		// filter is joined with AND.
		where_clause = " WHERE role.globaluniqueid <> " + queryParameters.addParameter("globaluniqueid_role", globaluniqueid_role, "role") + " ";

		if (name!=null && !name.equals("")) {
			where_clause += " AND tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		 
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names, parentroleid \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath, parentroleid \r\n";
		
		if (foldername!=null && !foldername.equals("")) {
			path_clause += " WHERE fullPath IS NOT NULL \r\n"
							+ "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}
		
		// roleloop is true when the candidate is the parent role itself or is reachable from it
		// through CONTAINS_ROLE. It is false when parentroleid matches no role. Callers can use it
		// to spot nesting that would form a cycle.
		statement += where_clause + path_clause + "WITH role, min(fullPath) AS fullPath, parentroleid OPTIONAL MATCH (parentRole:Role {globaluniqueid: parentroleid})\r\n" + 
											"\tWITH parentroleid, role, fullPath, parentRole,\r\n" + 
											"     CASE\r\n" + 
											"       WHEN parentRole IS NULL THEN false\r\n" + 
											"       WHEN parentRole.globaluniqueid = role.globaluniqueid THEN true\r\n" + 
											"       ELSE EXISTS {\r\n" + 
											"         MATCH (parentRole)-[:CONTAINS_ROLE*1..]->(role)\r\n" + 
											"       }\r\n" + 
											"     END AS roleloop " + 
										" RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status, fullPath AS folderpath, roleloop ORDER BY name ";
		// wenn nicht explizit showall, dann nur erste 10
		if (showall==null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
		
		try {
			// The log line shows the statement with its placeholders filled in. The query itself
			// is still run with bound parameters.
			log.debug("filterRemainingRolesForRole...[statement]: " + queryParameters.replacePlaceholderParameter(statement));
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This count takes no name or folder filter. It gives the total number of candidates for the
	 * role, while the overload below gives the filtered number.
	 */
	public static XML filterRemainingRolesForRoleCount(GadgetLogger log, String globaluniqueid_role, String addedRoles, String existingRoles, String systemid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		
		where_clause = " WHERE role.globaluniqueid <> " + queryParameters.addParameter("globaluniqueid_role", globaluniqueid_role, "role") + " ";
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath \r\n";
		
		// A WITH that groups per role is kept even with no folder filter, so each role is counted
		// once however many folder paths it has.
		statement += where_clause + path_clause + " WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecount";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * This is the filtered counterpart. The result column is named rolecountfilter so the caller
	 * can tell it apart from the unfiltered rolecount.
	 */
	public static XML filterRemainingRolesForRoleCount(GadgetLogger log, String globaluniqueid_role, String name, String foldername, String addedRoles, String existingRoles, String systemid) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role)<-[:OWNS_ROLE]-(app:Application {systemid:" + queryParameters.addParameter("systemid", systemid, "app") + "}) ";
		
		where_clause = " WHERE role.globaluniqueid <> " + queryParameters.addParameter("globaluniqueid_role", globaluniqueid_role, "role") + " ";

		if (name!=null && !name.equals("")) {
			where_clause += " AND tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		// foldername ermitteln für ausgewählte Rolle -> roleId
		String path_clause = " OPTIONAL MATCH (rf:RoleFolder)-[:INCLUDES_ROLE]->(role) \r\n"
							+ " OPTIONAL MATCH p=(top:RoleFolder)-[:INCLUDES_ROLEFOLDER*0..]->(rf) \r\n"
							+ "WITH role, rf, p, [n IN nodes(p) | n.name] AS names \r\n"
							+ "WITH role, \r\n"
							+ "      CASE \r\n"
							+ "        WHEN rf IS NULL OR p IS NULL THEN NULL \r\n "
							+ "      ELSE reduce(s = names[0], x IN names[1..] | s + ' > ' + x) + ' > ' + role.name \r\n"
							+ "      END AS fullPath \r\n";
		
		if (foldername!=null && !foldername.equals("")) {
			path_clause += " WHERE fullPath IS NOT NULL \r\n"
							+ "  AND tolower(fullPath) CONTAINS " + queryParameters.addParameter("foldername", foldername, "fullPath") + " \r\n";
		}

		statement += where_clause + path_clause + " WITH role, min(fullPath) AS fullPath RETURN count(role) as rolecountfilter";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	// ProcessInstances
	public static XML filterRemainingRolesForProcessInstance(GadgetLogger log, String name, String addedRoles, String existingRoles, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role) ";
		if (name!=null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}

		// The limit and showall rule work the same way as in filterRemainingRolesForRole.
		statement += where_clause + " RETURN role.globaluniqueid as globaluniqueid, role.name as name, role.status as status ORDER BY name ";
		// wenn nicht explizit showall, dann nur erste 10
		if (showall==null || !showall.equalsIgnoreCase("true")) {
			statement += " limit 10";
		}
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roles", "role", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This version has no name filter, so the WHERE is built only from the added and existing role
	 * lists. When both are empty, every role is counted.
	 */
	public static XML filterRemainingRolesForProcessInstanceCount(GadgetLogger log, String addedRoles, String existingRoles) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role) ";
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		statement += where_clause + " RETURN count(role) as rolecount";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This variant also filters by name and names its column rolecountfilter, matching the other
	 * filtered counts.
	 */
	public static XML filterRemainingRolesForProcessInstanceCount(GadgetLogger log, String name, String addedRoles, String existingRoles) {
		QueryParameters queryParameters = new QueryParameters();
		
		String where_clause = "";
		
		String statement = "MATCH (role:Role) ";
		if (name!=null && !name.equals("")) {
			where_clause = " WHERE tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		
		if (addedRoles!=null && !addedRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = addedRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if (operation==null || !operation.equalsIgnoreCase("delete")) {
					roleCollection += (roleCollection.equals("") ? "" : ",");
					roleCollection += queryParameters.addParameter("addedrole" + index++, globaluniqueid, "role");
				}
			}
			
			String whereAddedRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedRoles;
		}
		
		if (existingRoles!=null && !existingRoles.equals("")) {
			String roleCollection = "";
			int index = 0;
			String[] roles = existingRoles.split(";");
			for (String s : roles) {
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				
				roleCollection += (roleCollection.equals("") ? "" : ",");
				roleCollection += queryParameters.addParameter("existingrole" + index++, globaluniqueid, "role");
			}
			
			String whereExistingRoles = "NOT (role.globaluniqueid IN [" + roleCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereExistingRoles;
		}
		
		statement += where_clause + " RETURN count(role) as rolecountfilter";
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rolecounts", "rolecount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		return null;
	}



	// Get all roles for add dialogs including role requirement handling
	// ******************************************************************	
	public static XML filterRemainingRolesForPersonData(	GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession, GadgetLogger log
												,	String name, String addedRoles, String existingRoles, String showall
												,	HashMap<String, String> personmap, HashMap<String, String> currentpersonmap, String rolefolder) {
		QueryParameters queryParameters = new QueryParameters();
		String where_clause = "";
		String statement = "";
		statement = "MATCH(role:Role)<-[:OWNS_ROLE]-(a:Application) "
				+ "where a.status = 'active' "
				+ "and a.provisioningenabled = 'true' "
				+ "and role.targetassignment = 'person' "
				+ "and role.status = 'active' "
				+ "and (role.automatic_assignment_rule is null or role.automatic_assignment_rule = '') " ;
				
		
		// Filter by given filter string (name etc..)			
		if(name!=null && !name.equals("")) {
			// Name matching lower-cases only the stored name, so the caller must pass the filter
			// text already in lower case.
			where_clause = " AND tolower(role.name) contains " + queryParameters.addParameter("name", name, "role") +"\r\n";
		} 
			
		
		// Filter all roles given by roles added at the moment
		String addedRolesCollection = "";
		if(addedRoles!=null && !addedRoles.equals("")) {
			String[] roles = addedRoles.split(";");
			for(String s : roles) {				
				// Each entry must be "id,operation"; an entry without a comma throws
				// ArrayIndexOutOfBoundsException here, because role[1] does not exist.
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				String operation = role[1];
				
				if(operation!=null && !operation.equalsIgnoreCase("delete")) {
					addedRolesCollection = addedRolesCollection + (addedRolesCollection.equals("") ? "" : ",");
					// escape the id for use inside a Cypher string literal
					addedRolesCollection = addedRolesCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			// Roles marked "delete" are left out of the list, so they are offered again; if every
			// entry is a delete the list is empty and the NOT IN [] test keeps all roles.
			String whereAddedRoles = "AND NOT (role.globaluniqueid IN [" + addedRolesCollection + "]) ";
			where_clause = where_clause + whereAddedRoles;
		}
		
		// Filter all roles given by roles already added / assigned to the person / previous iterations
		String existingRolesCollection = "";
		if(existingRoles!=null&&!existingRoles.equals("")) {
			String[] roles = existingRoles.split(";");
			for(String s : roles) {
				// Only the id before the first comma is used; anything after it is ignored.
				String[] role = s.split(",");
				String globaluniqueid = role[0];
				existingRolesCollection = existingRolesCollection + (existingRolesCollection.equals("") ? "" : ",");
				// escape the id for use inside a Cypher string literal
				existingRolesCollection = existingRolesCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
					
			}
			String whereExistingRoles = "AND NOT (role.globaluniqueid IN [" + existingRolesCollection + "]) ";
			where_clause = where_clause + whereExistingRoles;
		}
		
		statement = statement + where_clause;
		
		
		// With a folder filter only roles inside a matching folder remain; without one the
		// OPTIONAL MATCH keeps roles that are in no folder, with a null parentfoldername.
		if(rolefolder != null && !rolefolder.equals("")) {
			statement = statement + " with role,a "
					+ "MATCH(rfp:RoleFolder)" + "-[:INCLUDES_ROLE]->" + "(role) " 
					+ "where tolower(rfp.name) contains "+queryParameters.addParameter("rolefolder", rolefolder, "rfp")+" ";
		} else {
			statement = statement + " with role,a "
					+ "OPTIONAL MATCH(rfp:RoleFolder)" + "-[:INCLUDES_ROLE]->" + "(role) ";
		}
		
		// The assigned roles and every role they contain at any depth (the 0.. range includes the
		// assigned role itself) are gathered into roleIds, and incrolesconflict is true when any
		// id in role.add_incompatible_roles appears there. With both lists empty the IN [] tests
		// match nothing and roleIds is empty, so no role reports a conflict.
		statement = statement + "OPTIONAL MATCH(assignedrole:Role) WHERE assignedrole.globaluniqueid IN [" + addedRolesCollection + "] "
								+ "OR assignedrole.globaluniqueid IN [" + existingRolesCollection + "] \r\n"														
								+ "OPTIONAL MATCH (assignedrole)-[:CONTAINS_ROLE*0..]->(rsub:Role) \r\n"
								+ "WITH rfp, role, collect(DISTINCT assignedrole.globaluniqueid) + collect(DISTINCT rsub.globaluniqueid) AS roleIds, split(role.add_incompatible_roles, \",\") AS incompatibleRoles \r\n"							
								+ " RETURN rfp.name as parentfoldername, role.globaluniqueid as globaluniqueid, role.name as name"
								+ ", role.status as status"
								+ ", role.request_add_whitelist_rule_self as request_add_whitelist_rule_self"
								+ ", role.request_add_blacklist_rule_self as request_add_blacklist_rule_self"
								+ ", role.request_add_whitelist_rule_other as request_add_whitelist_rule_other"
								+ ",role.request_add_blacklist_rule_other as request_add_blacklist_rule_other"
								+ ", role.add_approval_mode as add_approval_mode"
								+ ", role.add_incompatible_roles_requirementhandling as add_incompatible_roles_requirementhandling"								
								+ ", role.add_effective_from_requirementmode as add_effective_from_requirementmode"
								+ ", role.add_effective_until_requirementmode as add_effective_until_requirementmode"
								+ ", any(x IN incompatibleRoles WHERE x IN roleIds) AS incrolesconflict \r\n"
								+ "ORDER BY name ";
				
		XML xml = null;

		try {
			log.debug("filterRemainingRolesForPersonData...[statement]: " + queryParameters.replacePlaceholderParameter(statement));
			xml = Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles","role",queryParameters.getQueryParameters());
			log.debug("filterRemainingRolesForPersonData...[xml-unfiltered]: " + xml);
			
			// Rules are evaluated in Java after the query, so the total and filter counts below
			// count only roles the current user may request for themselves.
			xml = filterValidRolesSelf(log, xml, gdSession, gdRequest, dacsession);
			gdRequest.log.debug("...[filtered role list with type self]: " + xml.toFormatedString());

		} catch (GraphException e) {
			e.printStackTrace();
		}			
					
		// If the query threw, xml is still null here and this line throws NullPointerException.
		int countTotal = xml.count();
		// escape the filter string for use inside an XPath string literal
		String xpathName = name == null ? null : name.replace("'", "''");
		// countFilter counts roles whose lower-cased name contains the filter text, while
		// countTotal counts every role left after the rule filter.
		long countFilter = xml.countNodesByXpath("//roles/role[contains(lower-case(name/text()), '" + xpathName + "')]");

		
		if(showall != null && showall.equalsIgnoreCase("true")) {
			xml.appendNode("rolecount", Integer.toString(countTotal));
			xml.appendNode("rolecountfilter",Long.toString(countFilter));
			return xml;
		} else {
			// Returns at most ten matching roles: XPath positions start at 1, so position() < 11
			// keeps positions 1 to 10. With a null name the search text becomes the word null.
			XML xmlFiltered = xml.findNodes("//roles/role[contains(lower-case(name/text()), '" + xpathName + "')][position() >= 0 and position() < 11]", "roles");
			xmlFiltered.appendNode("rolecount", Integer.toString(countTotal));
			xmlFiltered.appendNode("rolecountfilter",Long.toString(countFilter));
			return xmlFiltered;			
		}
	
	}
	
	/**
	 * requiredauthorizations is a semicolon-separated list and must not be null.
	 */
	private static boolean isUserAuthorized(GadgetSession gdSession, GadgetRequest gdRequest, String requiredauthorizations) {
	    ArrayList<Authorization> requiredAuths = new ArrayList<>();
	     
	    for (String auth : requiredauthorizations.split(";")) {
	        requiredAuths.add(new Authorization(auth));
	    }

	    return GadgetSecurity.isAuthorized(gdSession.getGrantedAuthorizations(gdRequest), requiredAuths);
	}
	

	
	private static boolean isNullOrEmpty(String str) {		
		return str == null || str.isEmpty();
	}
	
	

	/**
	 * Loads every property of the object, found by the given id property, into a rule-evaluable
	 * object. When the lookup fails the error is logged and an object without attributes is
	 * returned, so the rules run against no data rather than stopping the whole list.
	 */
	private static RuleEvaluableString getRuleEvaluableStringForObject(String objecttype, String uniqueidpropertyname, String uniqueid) {
		//receive all object attributes as HashMap (property, value)
		HashMap<String, String> objectAttributes = null;
		
		try {				
			objectAttributes = Roles.dacconnection.dacsystemdb().db().getNodeAllPropertiesStringHashMap(objecttype, uniqueidpropertyname, uniqueid);

		} catch (Exception e) {
			Gadget.log.error("Error while receiving filtered " + objecttype + " data from daccord database", e);
			objectAttributes = new HashMap<String, String>();
		}
		
		//create RulevaluableString object and add the attributes to it
		RuleEvaluableString ruleEvaluableObject = new RuleEvaluableString(objecttype);
		for (Map.Entry<String, String> entry : objectAttributes.entrySet()) {
			String thisproperty = entry.getKey();
			String thisvalue = entry.getValue();
			ruleEvaluableObject.addAttribute(thisproperty, thisvalue);
		}
		
		return ruleEvaluableObject;
	}

	/**
	 * A null or empty rule, or one that fails to parse or run, never matches.
	 */
	private static boolean matchesRule(String rule, RuleEvaluableString ruleEvaluableObject) {
		// Handle invalid rule by treating it as a failure (return false)
		if (isNullOrEmpty(rule)) {
			return false;
		}
		
		// Instantiate and validate a RuleEngine
		try {
			RuleEngine ruleEngine = new RuleEngine(rule);
			
			// Evaluate the parsed RuleEngine
			return ruleEngine.matches(ruleEvaluableObject);
			
		} catch (Exception e) {
			Gadget.log.error("Error while evaluating rule: " + rule, e);
			return false;
		}
	}
	
	private static XML filterValidRolesSelf(GadgetLogger log, XML xml, GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession) {		

		XML xmlRoles = xml;
		
		// Without an account no role is offered at all.
		if(!dacsession.hasAccount()) {
			return new XML("<roles></roles>");
		}
		
		// Each role that fails is removed from the same document that is being streamed.
		xmlRoles.getElementStream().forEach((p) -> {
			
			XML xmlRole = new XML(p);
						
			String globaluniqueid = xmlRole.getValue("globaluniqueid");
			log.debug("filterValidRolesSelf...[globaluniqueid]: " + globaluniqueid);
			
			String addwhitelistRuleSelf = xmlRole.getValue("request_add_whitelist_rule_self");
			log.debug("filterValidRolesSelf...[addwhitelistRuleSelf]: " + addwhitelistRuleSelf);
			String addblacklistRuleSelf = xmlRole.getValue("request_add_blacklist_rule_self");
			
			String addwhitelistRuleOther = xmlRole.getValue("request_add_whitelist_rule_other");
			String addblacklistRuleOther = xmlRole.getValue("request_add_blacklist_rule_other");
			
			// filter
			Boolean isValid = false;
			
			// Roles that carry any "other" rule are always dropped here; only roles with no
			// "other" rules can be requested for oneself.
			if(isNullOrEmpty(addwhitelistRuleOther) && isNullOrEmpty(addblacklistRuleOther)) {
				// assume request is "self" type when no rules are present for "other"
				if(isNullOrEmpty(addwhitelistRuleSelf) && isNullOrEmpty(addblacklistRuleSelf)) {
					isValid = true;
				} else {
					String personuniqueid = dacsession.personglobaluniqueid();
					if(!isNullOrEmpty(personuniqueid)) {
						
						// get RuleEvaluableObject
						RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject("Person", "globaluniqueid", personuniqueid);
						
						// Apply whitelist and blacklist rules
						boolean whitelistMatches = matchesRule(addwhitelistRuleSelf, ruleEvaluableObject);
						boolean blacklistMatches = matchesRule(addblacklistRuleSelf, ruleEvaluableObject);

						// include object if it matches the whitelist rule and not the blacklist rule
						if (whitelistMatches && !blacklistMatches) {
							isValid = true;
						}
					}
					
				}
			}
			
			if(!isValid) {
				
				String xpath = "//roles/role[globaluniqueid='" + globaluniqueid + "']";
				xmlRoles.removeElement(xpath);
			}
		});

		// An empty result is replaced by a fresh, empty roles element.
		return xmlRoles.getElementStream().count() > 0 ? xml : new XML("<roles></roles>");
	}	
	
	/**
	 * A role stays only when both checks pass: the self rules against the session's person and the
	 * other rules against the object given by type, id property and id. If any of those three
	 * values is missing or empty, the result is an empty list.
	 */
	private static XML filterValidProcessesOther(GadgetLogger log, XML xml, GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession, String otherobjecttype, String otheruniqueidpropertyname, String otheruniqueid) {		

		XML xmlRoles = xml;
		
		if(!dacsession.hasAccount()) {
			return new XML("<roles></roles>");
		}
		
		if(otherobjecttype==null || otherobjecttype.equalsIgnoreCase("") ||
		   otheruniqueidpropertyname==null || otheruniqueidpropertyname.equalsIgnoreCase("") ||
		   otheruniqueid==null || otheruniqueid.equalsIgnoreCase("")) {
			return new XML("<roles></roles>");
		}
		
		xmlRoles.getElementStream().forEach((p) -> {
			
			XML xmlRole = new XML(p);
						
			String globaluniqueid = xmlRole.getValue("globaluniqueid");
			log.debug("filterValidProcessesOther...[globaluniqueid]: " + globaluniqueid);
			
			String addwhitelistRuleSelf = xmlRole.getValue("request_add_whitelist_rule_self");
			log.debug("filterValidProcessesOther...[addwhitelistRuleSelf]: " + addwhitelistRuleSelf);
			String addblacklistRuleSelf = xmlRole.getValue("request_add_blacklist_rule_self");
			
			String addwhitelistRuleOther = xmlRole.getValue("request_add_whitelist_rule_other");
			log.debug("filterValidProcessesOther...[addwhitelistRuleOther]: " + addwhitelistRuleOther);
			String addblacklistRuleOther = xmlRole.getValue("request_add_blacklist_rule_other");
					
			
			// filter
			Boolean isValid = false;
			Boolean isvalidself = false;
			Boolean isvalidother = false;
			
			// self filter
			if(isNullOrEmpty(addwhitelistRuleSelf) && isNullOrEmpty(addblacklistRuleSelf)) {
				isvalidself = true;
			} else {
				String personuniqueid = dacsession.personglobaluniqueid();
				// A session without a person id fails every role that has self rules.
				if(!isNullOrEmpty(personuniqueid)) {
					
					// get RuleEvaluableObject
					RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject("Person", "globaluniqueid", personuniqueid);
					
					// Apply whitelist and blacklist rules
					boolean whitelistMatches = matchesRule(addwhitelistRuleSelf, ruleEvaluableObject);
					boolean blacklistMatches = matchesRule(addblacklistRuleSelf, ruleEvaluableObject);

					// include object if it matches the whitelist rule and not the blacklist rule
					if (whitelistMatches && !blacklistMatches) {
						isvalidself = true;
					}
				}	
			}		
			log.debug("filterValidProcessesOther...[isvalidself]: " + isvalidself);
			
			// object type filter
			if(isNullOrEmpty(addwhitelistRuleOther) && isNullOrEmpty(addblacklistRuleOther)) {
				isvalidother = true;
			} else {
				// get RuleEvaluableObject
				RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject(otherobjecttype, otheruniqueidpropertyname, otheruniqueid);
				
				boolean whitelistMatches = matchesRule(addwhitelistRuleOther, ruleEvaluableObject);
				boolean blacklistMatches = matchesRule(addblacklistRuleOther, ruleEvaluableObject);

				// include object if it matches the whitelist rule and not the blacklist rule
				if (whitelistMatches && !blacklistMatches) {
					isvalidother = true;
				}						
			}
			log.debug("filterValidProcessesOther...[isvalidother]: " + isvalidother);
			
			if(isvalidself && isvalidother) {
				isValid = true;
			}
			
			if(!isValid) {				
				String xpath = "//roles/role[globaluniqueid='" + globaluniqueid + "']";
				xmlRoles.removeElement(xpath);
			}
		});
		
		log.debug("filterValidProcessesOther...[xmlRoles]: " + xmlRoles);

		return xmlRoles.getElementStream().count() > 0 ? xml : new XML("<roles></roles>");
	}	
	
	// Count all persons assigned to a role
	// ***********************************
	public static XML filterAssignedPersonsForRoleCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:HAS_ROLE]-(p:Person) \r\n "
				   	+ "return count(p) as personcount ";

		
		
		try {
			// Returns the single count row, or null if the query fails.
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return  null;
		}
	}	    
    
    
	// Count all role requests between persons and a role
	// ***********************************
	public static XML filterRequestForRolePersonRelationCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(:Person) \r\n "
				   	+ "return count(rr) as requestcount ";

		
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "requestcounts", "requestcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return  null;
		}
	}
	
	// Get all counted persons 
	// ***************************
	public static XML filterAssignedPersonsForRoleCount(GadgetLogger log, String globaluniqueid, String name, String orgunit, String expiresin) {
				QueryParameters queryParameters = new QueryParameters();
				// The expiry calculation and the orgunit WHERE come after the WITH, so these
				// filters apply to values computed for each assignment.
				String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[rel:HAS_ROLE]-(p:Person) \r\n ";

				
				// Filter by name			
				if(name!=null && !name.equals("")) {
					statement = statement + " WHERE p.surnamelow contains " +queryParameters.addParameter("name1", name, "p")
										  + " or p.givennamelow contains "+queryParameters.addParameter("name2", name, "p")
										  +"\r\n";
				} 
				
				

				statement = statement + "with p, rel \r\n"
						+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
						+ "WITH p, rel, c, o1, o2, o3, o4, o5, tostring(duration.between(date(), rel.effective_until)) as duration, duration.inDays(date(), rel.effective_until).days as duration_days \r\n";
				
				String whereClause = "";
				// Filter by orgunit			
				if(orgunit!=null && !orgunit.isEmpty()) {
						whereClause = "WHERE (( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) "
						+ "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) "
						+ "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) "
						+ "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) "
						+ "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " )) ";
				} 
				
				// Filter by expires in (only numeric values are put into the statement)
				if(expiresin!=null && !expiresin.isEmpty() && expiresin.matches("-?\\d+(\\.\\d+)?")) {
						// An orgunit filter already started the WHERE, so the expiry test is added
						// with AND.
						if(whereClause.startsWith("WHERE")) {
							whereClause = whereClause + " AND ";
						} else {
							whereClause = whereClause + "WHERE ";
						}
						whereClause = whereClause + "duration_days <= " + expiresin + " \r\n";
				} 
				


				statement = statement + whereClause
									  + "RETURN \r\n"
									  + "count(p) as personcountfilter";				
				
				try {
					log.debug("filterAssignedPersonsForRoleCount...[statement ]: " + queryParameters.replacePlaceholderParameter(statement));

					
					return Roles.dacconnection.dacsystemdb().db().getXML(statement, "personcounts", "personcount", queryParameters.getQueryParameters()).getFirstChild();
				} catch (GraphException e) {
					e.printStackTrace();
					return  null;
				}
	}   	
	
	// Get all counted request relations 
	// ***************************
	public static XML filterRequestForRolePersonRelationCount(GadgetLogger log, String globaluniqueid, String name, String orgunit, String requirement) {
				QueryParameters queryParameters = new QueryParameters();
				// The Role node is bound as r here. Its id is still registered with the owner
				// alias "c", the same as in the other counting methods.
				String statement = "MATCH(r:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(p:Person) \r\n ";

				
				// Filter by name			
				if(name!=null && !name.equals("")) {
					statement = statement + " WHERE p.surnamelow contains " +queryParameters.addParameter("name1", name, "p")
										  + " or p.givennamelow contains "+queryParameters.addParameter("name2", name, "p")
										  +"\r\n";
				} 
				
				

				statement = statement + "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
						+ "OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
						+ "WITH p, r, rr, c, o1, o2, o3, o4, o5 \r\n";
				
				// Filter by orgunit
				if(orgunit!=null && !orgunit.isEmpty()) {
						// This WHERE belongs to the WITH above; the WITH at its end makes room for
						// a later WHERE on the requirement.
						statement = statement + " WHERE ( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " ) "
						+ "or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " ) "
						+ "or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " ) "
						+ "or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " ) "
						+ "or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " ) "
						+"WITH p, r, rr, c, o1, o2, o3, o4, o5 \r\n";
				} 
				
				if(requirement!=null && !requirement.isEmpty()) {
						// Without an orgunit filter this WHERE follows the first WITH directly;
						// with one it follows the second.
						statement = statement + " WHERE ( rr.requirements_not_fulfilled CONTAINS " + queryParameters.addParameter("requirement", requirement, "rr") + " ) " + " ";
				} 				

				statement = statement + "RETURN \r\n"
									  + "count(rr) as requestcountfilter";	
				try {
					return Roles.dacconnection.dacsystemdb().db().getXML(statement, "requestcounts", "requestcount", queryParameters.getQueryParameters()).getFirstChild();
				} catch (GraphException e) {
					e.printStackTrace();
					return  null;
				}
	}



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
                    "(( o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", orgunit, "o1") + " )" +
                    " or ( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", orgunit, "o2") + " )" +
                    " or ( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", orgunit, "o3") + " )" +
                    " or ( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", orgunit, "o4") + " )" +
                    " or ( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", orgunit, "o5") + " )) ";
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



	public static XML filterAssignedPermissionsForRoleCount(GadgetLogger log, String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})-[:CONTAINS_PERMISSION]->(p:SecurityObject) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + "\r\n";
		}
		statement = statement + "RETURN \r\n" +
				"count(p) as permissioncountfilter";

		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedPermissionsForRole(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})-[:CONTAINS_PERMISSION]->(p:SecurityObject) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE tolower(p.name) contains " + queryParameters.addParameter("name1", name, "p") + "\r\n";
		}
		statement = statement + "OPTIONAL MATCH(p)<-[:OWNS_SECURITYOBJECT]->(c:Application) \r\n";
		statement = statement + "RETURN \r\n" + 
				"p.name AS name, \r\n" + 
				" p.globaluniqueid AS globaluniqueid,\r\n" +
				"p.uniqueid AS uniqueid,\r\n" + 
				"p.status AS status,\r\n" + 
				"p.type AS type, \r\n" + 
				"c.name as applicationname \r\n" +
				"order by p.name asc";
		if ( (showall == null) || (!showall.equalsIgnoreCase("true")) ) {
			statement = statement + " limit 10";
		}
		try {
			log.debug("filterAssignedPermissionsForRole()...statement: " + queryParameters.replacePlaceholderParameter(statement));
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedPermissionsForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String addedPermissions, String application, String addedSubroles) {
		QueryParameters queryParameters = new QueryParameters();
		XML xml = new XML("permissionCollection");

		List<String> subroleIds = new ArrayList<String>();
		if ((addedSubroles != null) && (!addedSubroles.isEmpty())) {
			for (String s : addedSubroles.split(";")) {
				String[] subrole = s.split(",");
				if (subrole.length > 1) {
					if (!subrole[1].equalsIgnoreCase("delete")) subroleIds.add(subrole[0]);	
				}
			}
		}
		String subroleidsParameter = queryParameters.addParameter("subroleids", subroleIds, "sr");

		if ((globaluniqueid != null) && (!globaluniqueid.isEmpty())) {
			String statement = "MATCH " + "(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "d") + "})-[:CONTAINS_PERMISSION]->(securityobject:SecurityObject) \r\n";
			String whereClause = "";
			if ((addedPermissions != null) && (!addedPermissions.isEmpty())) {
				String[] securityobjects = addedPermissions.split(";");
				for (String s : securityobjects) {
					String securityobject[] = s.split(",");
					if ((securityobject[1] != null) && (securityobject[1].equalsIgnoreCase("delete"))) {
						whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause = whereClause + "(securityobject.globaluniqueid <> '" + securityobject[0].replace("\\", "\\\\").replace("'", "\\'") + "') ";
					}
				}
			}
			if ( (name != null) && (!name.equals("")) ) {
				whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause = whereClause + "(tolower(securityobject.namelow) contains " + queryParameters.addParameter("name", name, "securityobject") + " ) ";
			}
			statement = statement + whereClause;

			if ((application != null) && (!application.equals(""))) {
				statement = statement + "MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
			} else {
				statement = statement + "OPTIONAL MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
			}
			statement = statement + "OPTIONAL MATCH (subrole:Role)-[:CONTAINS_PERMISSION]->(securityobject) WHERE subrole.globaluniqueid IN " + subroleidsParameter + " \r\n" + 
					"WITH securityobject, c, [n IN collect(subrole.name) | '\"' + n + '\"'] AS subrolenames \r\n" + 
					"WITH securityobject, c, \r\n" + 
					"  CASE WHEN size(subrolenames) = 0 THEN NULL \r\n" + 
					"       ELSE reduce(s = subrolenames[0], x IN subrolenames[1..] | s + ', ' + x) \r\n" + 
					"  END AS coveredbysubrolename \r\n" +
					"RETURN \r\n" + 
					"securityobject.name AS name, \r\n" + 
					" securityobject.globaluniqueid AS globaluniqueid,\r\n" +
					"securityobject.uniqueid AS uniqueid,\r\n" + 
					"securityobject.status AS status,\r\n" + 
					"securityobject.type AS type, \r\n" + 
					"c.name as applicationname, \r\n" + 
					"coveredbysubrolename \r\n" +
					"order by securityobject.name asc";
			try {
				log.debug("filterAssignedPermissionsForRoleForEdit()...statement: " + queryParameters.replacePlaceholderParameter(statement));
				xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}

		if ((addedPermissions != null) && (!addedPermissions.isEmpty())) {
			boolean onlydelete = true;
			String whereClause = "";
			String[] securityobjects = addedPermissions.split(";");
			for (String s : securityobjects) {
				String securityobject[] = s.split(",");
				if ((securityobject[1] != null) && (!securityobject[1].equalsIgnoreCase("delete"))) {
					onlydelete = false;
					whereClause = whereClause + (whereClause.equals("") ? "WHERE ( " : " OR ");
					whereClause = whereClause + "(securityobject.globaluniqueid = '" + securityobject[0].replace("\\", "\\\\").replace("'", "\\'") + "') ";
				}
			}
			if ((securityobjects != null) && (securityobjects.length > 0)) {
				whereClause = whereClause + " ) ";
			}
			if ( (name != null) && (!name.equals("")) ) {
				whereClause = whereClause + (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause = whereClause + "(tolower(securityobject.namelow) contains " + queryParameters.addParameter("name", name, "securityobject") + " ) ";
			}
			
			if (!onlydelete) {
				String statement = "MATCH (securityobject:SecurityObject) \r\n" + whereClause;
				if ((application != null) && (!application.equals(""))) {
					statement = statement + " MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
				} else {
					statement = statement + " OPTIONAL MATCH(securityobject)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
				}
				statement = statement +
						"OPTIONAL MATCH (subrole:Role)-[:CONTAINS_PERMISSION]->(securityobject) WHERE subrole.globaluniqueid IN " + subroleidsParameter + " \r\n" + 
						"WITH securityobject, c, [n IN collect(subrole.name) | '\"' + n + '\"'] AS subrolenames \r\n" + 
						"WITH securityobject, c, \r\n" + 
						"  CASE WHEN size(subrolenames) = 0 THEN NULL \r\n" + 
						"       ELSE reduce(s = subrolenames[0], x IN subrolenames[1..] | s + ', ' + x) \r\n" + 
						"  END AS coveredbysubrolename \r\n";
				statement = statement + "RETURN \r\n" + 
						"securityobject.name AS name, \r\n" + 
						" securityobject.globaluniqueid AS globaluniqueid,\r\n" +
						"securityobject.uniqueid AS uniqueid,\r\n" + 
						"securityobject.status AS status,\r\n" + 
						"securityobject.type AS type, \r\n" + 
						"c.name as applicationname, \r\n" + 
						"coveredbysubrolename \r\n" +
						"order by securityobject.name asc";
				try {
					log.debug("filterAssignedPermissionsForRoleForEdit()...statement: " + queryParameters.replacePlaceholderParameter(statement));
					xml.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}

		long countTotal = xml.countNodesByXpath("//permissions/permission");
		long countFilter = xml.countNodesByXpath("//permissions/permission[contains(lower-case(name/text()), '" + name + "')]");
		if (countFilter == 0) {
			XML xmlFiltered = new XML("permissions");
			xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
			xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));
			return xmlFiltered;
		} else {
			XML xmlFiltered = xml.findNodes("//permissions/permission[contains(lower-case(name/text()), '" + name + "')]", "permissions");
			xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
			xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));
			return xmlFiltered;
		}
	}

	public static XML filterRemainingPermissions(GadgetLogger log, String name, String addedPermissions, String existingPermissions, String showall, String application) {
		QueryParameters queryParameters = new QueryParameters();
		log.debug("filterRemainingPermissions()...addedPermissions: " + addedPermissions);
		String where_clause = "";
		String statement = "MATCH (permission:SecurityObject) \r\n";
		if ( (name != null) && (!name.equals("")) ) {
			where_clause = " WHERE tolower(permission.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		if ((addedPermissions != null) && (!addedPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = addedPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				String operation = permission[1];
				if ((operation != null) && (!operation.equalsIgnoreCase("delete"))) {
					permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
					permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereAddedPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereAddedPermissions;
		}
		if ((existingPermissions != null) && (!existingPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = existingPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
				permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereExistingPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereExistingPermissions;
		}
		if ((application != null) && (!application.equals(""))) {
			statement = statement + where_clause + "MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
		} else {
			statement = statement + where_clause + "OPTIONAL MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
		}
		statement = statement + " RETURN DISTINCT permission.globaluniqueid as globaluniqueid, permission.name as name, permission.status as status, permission.type as type, c.name as applicationname ORDER BY permission.name ";
		if ( (showall == null) || (!showall.equalsIgnoreCase("true")) ) {
			statement = statement + " limit 10";
		}
		log.debug("filterRemainingPermissions()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterRemainingPermissionsCount(GadgetLogger log, String addedPermissions, String existingPermissions) {
		QueryParameters queryParameters = new QueryParameters();
		log.debug("filterRemainingPermissions()...addedPermissions: " + addedPermissions);
		String where_clause = "";
		String statement = "MATCH (permission:SecurityObject) \r\n";
		if ((addedPermissions != null) && (!addedPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = addedPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				String operation = permission[1];
				if ((operation != null) && (!operation.equalsIgnoreCase("delete"))) {
					permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
					permissionCollection = permissionCollection + "'" + globaluniqueid + "'";
				}
			}
			String whereAddedPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereAddedPermissions;
		}
		if ((existingPermissions != null) && (!existingPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = existingPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
				permissionCollection = permissionCollection + "'" + globaluniqueid + "'";
			}
			String whereExistingPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereExistingPermissions;
		}
		statement = statement + " RETURN count(permission) as permissioncount";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterRemainingPermissionsCount(GadgetLogger log, String name, String addedPermissions, String existingPermissions, String application) {
		QueryParameters queryParameters = new QueryParameters();
		log.debug("filterRemainingPermissions()...addedPermissions: " + addedPermissions);
		String where_clause = "";
		String statement = "MATCH (permission:SecurityObject) \r\n";
		if ( (name != null) && (!name.equals("")) ) {
			where_clause = " WHERE tolower(permission.name) contains " + queryParameters.addParameter("name", name, "role") + "\r\n";
		}
		if ((addedPermissions != null) && (!addedPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = addedPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				String operation = permission[1];
				if ((operation != null) && (!operation.equalsIgnoreCase("delete"))) {
					permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
					permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
				}
			}
			String whereAddedPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereAddedPermissions;
		}
		if ((existingPermissions != null) && (!existingPermissions.equals(""))) {
			String permissionCollection = "";
			String permissions[] = existingPermissions.split(";");
			for (String s : permissions) {
				String permission[] = s.split(",");
				String globaluniqueid = permission[0];
				permissionCollection = permissionCollection + (permissionCollection.equals("") ? "" : ",");
				permissionCollection = permissionCollection + "'" + globaluniqueid.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
			String whereExistingPermissions = "NOT (permission.globaluniqueid IN [" + permissionCollection + "]) ";
			where_clause = where_clause + (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause = where_clause + whereExistingPermissions;
		}
		if ((application != null) && (!application.equals(""))) {
			statement = statement + where_clause + "MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) WHERE tolower(c.name) CONTAINS " + queryParameters.addParameter("application", application, "c") + " ";
		} else {
			statement = statement + where_clause + "OPTIONAL MATCH(permission)<-[:OWNS_SECURITYOBJECT]-(c:Application) \r\n";
		}
		statement = statement + " RETURN count(permission) as permissioncountfilter";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedIdentitiesForRoleCount(GadgetLogger log, String globaluniqueid) {
		String statement = "";
		QueryParameters queryParameters = new QueryParameters();
		statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:HAS_ROLE]-(p:Identity) \r\n return count(p) as identitycount ";
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedIdentitiesForRoleCount(GadgetLogger log, String globaluniqueid, String name) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(c:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "c") + "})<-[:HAS_ROLE]-(p:Identity) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or " +  
					"p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";
		}
		statement = statement + "RETURN \r\n" +
				"count(p) as identitycountfilter";

		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static XML filterAssignedIdentitiesForRole(GadgetLogger log, String globaluniqueid, String name, String showall) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "a") + "})<-[:HAS_ROLE]-(p:Identity) \r\n ";
		if ( (name != null) && (!name.equals("")) ) {
			statement = statement + " WHERE p.surnamelow contains " + queryParameters.addParameter("name1", name, "p") + " or p.givennamelow contains " + queryParameters.addParameter("name2", name, "p") + "\r\n";
		}
		statement = statement + "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(c:Company) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n" +  
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n" + 
				"OPTIONAL MATCH(p)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"; 

		statement = statement + "RETURN \r\n" + 
				"p.username AS username, \r\n" + 
				" p.globaluniqueid AS globaluniqueid,\r\n" +
				"p.uniqueid AS uniqueid,\r\n" + 
				"p.workforceid AS workforceid,\r\n" + 
				"p.surname AS surname,\r\n" + 
				"p.givenname AS givenname,\r\n" + 
				"p.status AS status,\r\n" + 
				"p.type AS type, \r\n" +  
				"c.name as companyname, " + 
				"o1.name as department1, " + 
				"o2.name as department2, " + 
				"o3.name as department3, " + 
				"o4.name as department4, " + 
				"o5.name as department5 \r\n" +
				"order by p.surname, p.givenname asc";
		if ( (showall == null) || (!showall.equalsIgnoreCase("true")) ) {
			statement = statement + " limit 10";
		}
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}



	public static XML filterAssignedIdentitiesForRoleForEdit(GadgetLogger log, String globaluniqueid, String name, String status, String addedIdentities)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		XML filteredIdentities = new XML("identityCollection");
				
		if(globaluniqueid != null && !globaluniqueid.isEmpty())
		{
			// get assigned identities
			String statement = 		"MATCH (a:Role{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "d") + "})<-[:HAS_ROLE]-(identity:Identity) \r\n";
			String whereClause = 	"";
			// in case of added identities
			if(addedIdentities != null && !addedIdentities.isEmpty())
			{
				String[] identities = addedIdentities.split(";"); 
				int excludedIndex = 0;
				for(String identity : identities)
				{
					String[] uuid_operation = identity.split(",");

					// identities marked as "delete" are excluded from the assigned identities of the role
					String operation	= uuid_operation[1];
					if(operation != null && operation.equalsIgnoreCase("delete"))
					{
						whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
						whereClause += "(identity.globaluniqueid <> " + queryParameters.addParameter("excludedid" + excludedIndex++, uuid_operation[0], "identity") + ") ";
					}					
				}				
			}

			// in case a name value is passed
			if(name != null && !name.equals(""))
			{
				String namePlaceholder = queryParameters.addParameter("name", name, "identity");
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(tolower(identity.surname) contains " + namePlaceholder + " or tolower(identity.givenname) contains " + namePlaceholder + " ) ";
			}
			
			// in case a status value is passed
			if(status != null && !status.equals(""))
			{
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(identity.status = " + queryParameters.addParameter("status", status, "identity") + ") ";
			}
			
			statement += whereClause;
			statement += "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
								+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
								+ "RETURN identity.globaluniqueid as globaluniqueid, identity.surname as surname, identity.givenname as givenname, identity.status as status, identity.type as type, c.name as companyname, o1.name as department1, o2.name as department2, "
								+ "o3.name as department3, o4.name as department4, o5.name as department5 \r\n";
			statement	+= "ORDER BY surname, givenname";

			try
			{
				log.debug("filterAssignedIdentitiesForRoleForEdit...[statement 1]: " + queryParameters.replacePlaceholderParameter(statement));
				filteredIdentities.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters()));
			}
			catch(GraphException e)
			{
				e.printStackTrace();
			}
		}
		
		// add the identities that are not marked as "delete" to the assigned set
		if(addedIdentities != null && !addedIdentities.isEmpty())
		{
			boolean	onlydelete	= true;
			int addedIndex = 0;
			
			String whereClause = "";
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String operation	= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					onlydelete = false;
					whereClause += (whereClause.equals("") ? "WHERE ( " : " OR ");
					whereClause += "(identity.globaluniqueid = " + queryParameters.addParameter("addedid" + addedIndex++, uuid_operation[0], "identity") + ") ";
				}					
			}
			if (identities != null && identities.length > 0)
				whereClause += " ) ";

			// in case a name value is passed
			if(name != null && !name.equals(""))
			{
				String namePlaceholder = queryParameters.addParameter("name2", name, "identity");
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(tolower(identity.surname) contains " + namePlaceholder + " or tolower(identity.givenname) contains " + namePlaceholder + " ) ";
			}
			
			// in case a status value is passed
			if(status != null && !status.equals(""))
			{
				whereClause += (whereClause.equals("") ? "WHERE " : " AND ");
				whereClause += "(identity.status = " + queryParameters.addParameter("status2", status, "identity") + ") ";
			}

			if(!onlydelete)
			{
				String statement;
				statement = "MATCH (identity:Identity) \r\n"
									+ whereClause
									+ "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
									+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
									+ "RETURN identity.globaluniqueid as globaluniqueid, identity.surname as surname, identity.givenname as givenname, identity.status as status, identity.type as type, c.name as companyname, o1.name as department1, o2.name as department2, "
									+ "o3.name as department3, o4.name as department4, o5.name as department5 "
									+ "ORDER BY surname, givenname \r\n";
	
				log.debug("filterAssignedIdentitiesForRoleForEdit()...statement: " + queryParameters.replacePlaceholderParameter(statement));
				
				try
				{
					filteredIdentities.appendXML(Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters()));
				}
				catch(GraphException e)
				{
					e.printStackTrace();
				}
			}
		}

		long countTotal		= filteredIdentities.countNodesByXpath("//identities/identity");
		long countFilter	= filteredIdentities.countNodesByXpath("//identities/identity[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + name + "')]");

		if(countFilter == 0)
		{
			// if we had no match on the filter we return a no entries xml with the correct stats counter
			XML xmlFiltered = new XML("identities");
					
			xmlFiltered.appendNode("identitycount", Long.toString(countTotal));
			xmlFiltered.appendNode("identitycountfilter", Long.toString(countFilter));
			
			return xmlFiltered;
		}
		else
		{
			// if we had a match on the filter we return those entries xml with the correct stats counter
			XML xmlFiltered = filteredIdentities.findNodes("//identities/identity[contains(lower-case(concat(surname/text(),',',givenname/text())), '" + name + "')]", "identities");
			xmlFiltered.appendNode("identitycount", Long.toString(countTotal));
			xmlFiltered.appendNode("identitycountfilter", Long.toString(countFilter));
			
			return xmlFiltered;
		}
	}

	public static XML filterRemainingIdentities(GadgetLogger log, String name, String addedIdentities, String existingIdentities, String showall)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		String where_clause = "";
		String statement = "MATCH (identity:Identity) ";
					
		// in case a name value is passed
		if(name != null && !name.equals(""))
		{
			where_clause = " WHERE tolower(identity.surname + ', ' + identity.givenname) contains " + queryParameters.addParameter("name", name, "identity") + "\r\n";
		}
		
		if(addedIdentities != null && !addedIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude added identities that are not marked as "delete"
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				String operation			= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					identityCollection	+= (identityCollection.equals("") ? "" : ",");
					identityCollection 	+= queryParameters.addParameter("addedid" + index++, globaluniqueid, "identity");
				}
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		if(existingIdentities != null && !existingIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude the existing identities
			String[] identities = existingIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				identityCollection	+= (identityCollection.equals("") ? "" : ",");
				identityCollection 	+= queryParameters.addParameter("existingid" + index++, globaluniqueid, "identity");
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		statement	+= where_clause
							+ "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
							+ "RETURN identity.globaluniqueid as globaluniqueid, identity.surname as surname, identity.givenname as givenname, identity.status as status, identity.type as type, c.name as companyname, o1.name as department1, o2.name as department2, "
							+ "o3.name as department3, o4.name as department4, o5.name as department5 "
							+ "ORDER BY surname, givenname ";
		
	 	if(showall == null || !showall.equalsIgnoreCase("true"))
	 		statement += " limit 10";
		
		XML filteredIdentities = null;
		try
		{
			filteredIdentities = Roles.dacconnection.dacsystemdb().db().getXML(statement, "identities", "identity", queryParameters.getQueryParameters());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return filteredIdentities;	
	}

	public static XML filterRemainingIdentitiesCount(GadgetLogger log, String addedIdentities, String existingIdentities)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		String where_clause = "";
		String statement = "MATCH (identity:Identity) ";
		
		if(addedIdentities != null && !addedIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude added identities that are not marked as "delete"
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				String operation			= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					identityCollection	+= (identityCollection.equals("") ? "" : ",");
					identityCollection 	+= queryParameters.addParameter("addedid" + index++, globaluniqueid, "identity");
				}
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		if(existingIdentities != null && !existingIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude the existing identities
			String[] identities = existingIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				identityCollection	+= (identityCollection.equals("") ? "" : ",");
				identityCollection 	+= queryParameters.addParameter("existingid" + index++, globaluniqueid, "identity");
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		statement	+= where_clause
							+ "RETURN count(identity) as identitycount";

		XML filteredIdentities = null;
		try
		{
			filteredIdentities = Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		return filteredIdentities;	
	}

	public static XML filterRemainingIdentitiesCount(GadgetLogger log, String name, String addedIdentities, String existingIdentities)
	{
		QueryParameters 	queryParameters 		= new QueryParameters();

		String where_clause = "";
		String statement = "MATCH (identity:Identity) ";
					
		// in case a name value is passed
		if(name != null && !name.equals(""))
		{
			where_clause = " WHERE tolower(identity.surname + ', ' + identity.givenname) contains " + queryParameters.addParameter("name", name, "identity") + "\r\n";
		}
		
		if(addedIdentities != null && !addedIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude added identities that are not marked as "delete"
			String[] identities = addedIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				String operation			= uuid_operation[1];
				if(operation != null && !operation.equalsIgnoreCase("delete"))
				{
					identityCollection	+= (identityCollection.equals("") ? "" : ",");
					identityCollection 	+= queryParameters.addParameter("addedid" + index++, globaluniqueid, "identity");
				}
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		if(existingIdentities != null && !existingIdentities.equals(""))
		{
			String	identityCollection			= "";
			int		index						= 0;

			// exclude the existing identities
			String[] identities = existingIdentities.split(";"); 
			for(String identity : identities)
			{
				String[] uuid_operation = identity.split(",");
				String	globaluniqueid		= uuid_operation[0];
				identityCollection	+= (identityCollection.equals("") ? "" : ",");
				identityCollection 	+= queryParameters.addParameter("existingid" + index++, globaluniqueid, "identity");
			}
			 
			String whereAddedIdentities = "NOT (identity.globaluniqueid IN [" + identityCollection + "]) ";
			
			where_clause += (where_clause.equals("") ? "WHERE " : " AND ");
			where_clause += whereAddedIdentities;
		}
		
		statement	+= where_clause
							+ "OPTIONAL MATCH(identity)-[:EMPLOYED_BY]->(c:Company) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit) \r\n"
							+ "OPTIONAL MATCH(identity)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit) \r\n"
							+ "RETURN count(identity) as identitycountfilter";

		XML filteredIdentities = null;
		try
		{
			filteredIdentities = Roles.dacconnection.dacsystemdb().db().getXML(statement, "identitycounts", "identitycount", queryParameters.getQueryParameters()).getFirstChild();
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		return filteredIdentities;	
	}
	
	public static XML getCompanies(GadgetLogger log)
	{
		log.info("getCompanies... Datahelper()... running");

		String statement = "MATCH (n:Company) OPTIONAL MATCH (n)<-[:EMPLOYED_BY]-(p:Person) RETURN n.name as name, n.code as code, n.uniqueid as uniqueid, n.globaluniqueid as globaluniqueid, count(p) as personcount order by n.name";

		XML companies = null;
		try
		{
			companies = Roles.dacconnection.dacsystemdb().db().getXML(statement, "companies", "company");
			log.info("...getCompanies(): " + companies.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return companies;
	}

	public static XML getSystems(GadgetLogger log, String showhidden)
	{
		log.info("getSystems... Datahelper()... running");

		String statement = "";
		if (showhidden.equalsIgnoreCase("true"))
			statement = "match(s:System) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		else
			statement = "match(s:System) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		
		XML systems = null;
		try
		{
			systems = Roles.dacconnection.dacsystemdb().db().getXML(statement, "systems", "system");
			log.info("...getSystems(): " + systems.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return systems;
	}

	public static XML getSystemsForRolesFilter(GadgetLogger log, String showhidden)
	{
		log.info("getSystemsForRolesFilter... Datahelper()... running");

		String statement = "";
		if (showhidden.equalsIgnoreCase("true"))
			statement = "match(s:System {systemtypeid:'accounts'}) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		else
			statement = "match(s:System {systemtypeid:'accounts'}) return s.name as name, s.systemtypeid as systemtypeid, s.uniqueid as uniqueid, s.systemid as systemid order by s.name";
		
		XML systems = null;
		try
		{
			systems = Roles.dacconnection.dacsystemdb().db().getXML(statement, "systems", "system");
			log.info("...getSystemsForRolesFilter(): " + systems.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return systems;
	}

	public static XML getLevel1(GadgetLogger log, String company)
	{
		log.info("getLevel1... Datahelper()... running");

		QueryParameters queryParameters = new QueryParameters();
		
		String statement = "match(c:Company {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", company, "c") + "})-[:HAS_ORGUNIT]->(o:Orgunit) OPTIONAL MATCH (o)<-[]-(p:Person) return count(p) as personcount, o.name as level1, o.code as code, o.uniqueid as uniqueid, o.globaluniqueid as globaluniqueid order by o.name";

		XML orgunits = null;
		try
		{
			log.info("getLevel1... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));			
			orgunits = Roles.dacconnection.dacsystemdb().db().getXML(statement, "levels", "level", queryParameters.getQueryParameters());
			log.info("...getLevel1(): " + orgunits.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return orgunits;
	}
	
	public static XML getLevel2(GadgetLogger log, String level1, String company)
	{
		log.info("getLevel2... Datahelper()... running");
		
		QueryParameters queryParameters = new QueryParameters();
		
		String	statement			= 	"match(c:Company {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", company, "c") + "})-[:HAS_ORGUNIT]->"
										+	"(o:Orgunit {globaluniqueid: " + queryParameters.addParameter("globaluniqueid2", level1, "o") + "})-[:HAS_ORGUNIT]->"
										+	"(o2:Orgunit)  OPTIONAL MATCH (o2)<-[]-(p:Person) return count(p) as personcount, o2.name as level2, o2.code as code, o2.uniqueid as uniqueid, o2.globaluniqueid as globaluniqueid order by o2.name";
											
		XML orgunits = null;
		try
		{
			log.info("getLevel2... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));
			orgunits = Roles.dacconnection.dacsystemdb().db().getXML(statement, "levels", "level", queryParameters.getQueryParameters());
			log.info("...getLevel2(): " + orgunits.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return orgunits;
	}
	
	public static XML getLevel3(GadgetLogger log, String level1, String level2, String company)
	{
		log.info("getLevel3... Datahelper()... running");
		log.info("...level1: " + level1);
		log.info("...level2: " + level2);
		log.info("...company: " + company);
		
		QueryParameters queryParameters = new QueryParameters();
		
		String	statement			= 	"match(c:Company {globaluniqueid:" + queryParameters.addParameter("globaluniqueid", company, "c") + "})-[:HAS_ORGUNIT]->"
										+	"(o:Orgunit {globaluniqueid: " + queryParameters.addParameter("globaluniqueid2", level1, "o") + "})-[:HAS_ORGUNIT]->"
										+	"(o2:Orgunit {globaluniqueid: " + queryParameters.addParameter("globaluniqueid3", level2, "o2") + "})-[:HAS_ORGUNIT]->"
										+	"(o3:Orgunit)  OPTIONAL MATCH (o3)<-[]-(p:Person) return count(p) as personcount, o3.name as level3, o3.code as code, o3.uniqueid as uniqueid, o3.globaluniqueid as globaluniqueid order by o3.name";

		log.info("getLevel3... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));

		XML orgunits = null;
		try
		{
			orgunits = Roles.dacconnection.dacsystemdb().db().getXML(statement, "levels", "level", queryParameters.getQueryParameters());
			log.info("...getLevel3(): " + orgunits.toFormatedString());
		}
		catch (GraphException e)
		{
			e.printStackTrace();
		}
		
		return orgunits;
	}



	public static XML filterPersonsForMatrixView(GadgetLogger log , String company, String level1, String level2, String level3, String usertype, String active) 
	{
		log.info("filterPersonsForMatrixView... Datahelper()... running");	
		log.info("filterPersonsForMatrixView... Datahelper()... company: " + company);
		log.info("filterPersonsForMatrixView... Datahelper()... level1: " + level1);
		log.info("filterPersonsForMatrixView... Datahelper()... level2: " + level2);
		log.info("filterPersonsForMatrixView... Datahelper()... level3: " + level3);
		log.info("filterPersonsForMatrixView... Datahelper()... usertype: " + usertype);
		log.info("filterPersonsForMatrixView... Datahelper()... active: " + active);
		
			
			QueryParameters queryParameters = new QueryParameters();
			String statement = "match(p:Person) \r\n"
					+ "WHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+ queryParameters.addParameter("uniqueid", company, "c") +"})\r\n" ;

			
			// A level value is used as an orgunit globaluniqueid only when it is not null, not
			// empty and not "NOTRELEVANT". The checks at 36 to 43 handle "NOTRELEVANT" on their
			// own, where it means the person has no unit at that level.
			if (!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n" ;
			
			if (!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n" ;
			
			if (!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n" ;

			
			if (!(level1 == null ) && level1.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n" ;
			
			if (!(level2 == null ) && level2.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n" ;
		
			if (!(level3 == null ) && level3.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n" ;

			if (!(usertype == null || usertype.equals("")))	
				statement+=  " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n" ;
			
			// "other" (in any case) selects every status outside the six listed values. Any other
			// non-empty value is matched exactly as a parameter.
			if (!(active == null || active.equals("")))	
			{
				if (active.equalsIgnoreCase("other"))
					statement+=  " AND ( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				else
					statement+=  " AND p.status = "+ queryParameters.addParameter("status", active, "p");
				
			}
		
			// These OPTIONAL MATCHes keep people without orgunits, a manager link or a company.
			// count(p2) groups the rows by every other returned column, so each person appears
			// once with a manager count.
			statement +=  " OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n"
			 	+ "OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"
			 	+ "OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n"
			 	+ "OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"
			 	+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"
			 	+ "return \r\n"
			 	+ "p.globaluniqueid as globaluniqueid, p.objectid as objectid, p.surname as surname, p.givenname as givenname, \r\n"
			 	+ "p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as level1, o2.name as level2, o3.name as level3, \r\n"
			 	+ "o1.name + \"-\" + o2.name + \"-\" + o3.name as department, \r\n"
			 	+ "count(p2) as personmanagercount, co.name as company  order by company, level1, level2, level3, personmanagercount, status, type, surname, givenname"; 
			
		
		try {
			// replacePlaceholderParameter is only used to build the logged text. The query itself
			// runs with the parameters kept separate.
			log.debug("filterPersonsForMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML persons = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"persons", 
					"person",
					queryParameters.getQueryParameters());
			return persons;
		} catch (GraphException e) {
			e.printStackTrace();
			// On a GraphException the stack trace is printed and null is returned, so callers must
			// handle a null result.
			return null;
		}
	}
	
	public static XML filterBusinessRolesForMatrixView(GadgetLogger log , String rolemodelid, String company, String level1, String level2, String level3, String usertype, String active, String systemids) 
	{
		log.info("filterBusinessRolesForMatrixView... Datahelper()... running");	
		log.info("filterBusinessRolesForMatrixView... Datahelper()... company: " + company);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... level1: " + level1);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... level2: " + level2);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... level3: " + level3);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... usertype: " + usertype);
		log.info("filterBusinessRolesForMatrixView... Datahelper()... active: " + active);
		
		
			QueryParameters queryParameters = new QueryParameters();
			String statement = "match(p:Person) \r\n"
					  + "WHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+ queryParameters.addParameter("uniqueid", company, "c")+"})\r\n" ;
			
			if (!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n" ;
			
			if (!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n" ;
			
			if (!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT")))
				statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n" ;
			
			if (!(level1 == null ) && level1.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n" ;
			
			if (!(level2 == null ) && level2.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n" ;
			
			if (!(level3 == null ) && level3.equals("NOTRELEVANT"))	
				statement+=  " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n" ;

			if (!(usertype == null || usertype.equals("")))	
				statement+=  " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n" ;
			
			if (!(active == null || active.equals("")))	
				statement+=  " AND p.status = "+ queryParameters.addParameter("status", active, "p")+" \r\n" ;
			
			// This is an inner MATCH, so only people who hold at least one role of the given role
			// model stay in the result.
			statement+= "MATCH (p)-[:HAS_ROLE]->(assigned:Role)<-[:OWNS_ROLE]-(app2:Application {systemid:"+queryParameters.addParameter("rm1", rolemodelid, "app2")+"})";
			statement+= " MATCH (a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)";
			
			// An empty or null systemids value leaves the account match without a system filter,
			// so every application counts.
			if (!(systemids == null || systemids.equals("")))	
			{
				// Each comma-separated id becomes its own parameter systemid0, systemid1 and so
				// on, joined with "or" inside one pair of brackets. For "X,Y" this gives "WHERE (
				// a.systemid = $0 or a.systemid = $1 )". The ids are not trimmed, so a space after
				// a comma becomes part of the id.
				String [] systemidarr = systemids.split(",");
				for (int i=0; i< systemidarr.length; i++)
				{
					
					if (i == 0)
						statement+=  " WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
					else
						statement+=  " or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
					
				}
				
				statement+=  ") ";
			}
			
			// Roles are kept only when they, or a role they contain at any depth (0 hops
			// included), hold a permission that is one of the security objects s matched above.
			// collect() folds every row into a single list first, so the matched security objects
			// are carried through the WITH as a list of their own.
			statement+= " WITH collect(DISTINCT assigned) AS assigned_roles, collect(DISTINCT s) AS permissions\r\n"
							+ "\t\t\tWITH [r IN assigned_roles\r\n"
							+ "\t\t\t      WHERE r IS NOT NULL AND EXISTS {\r\n"
							+ "\t\t\t        MATCH (r)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(perm) WHERE perm IN permissions\r\n"
							+ "\t\t\t      }\r\n"
							+ "\t\t\t     ] AS rollen_nodes\r\n"
							+ "\t\t\t UNWIND rollen_nodes AS rolle\r\n"
							+ "\t\t\t RETURN DISTINCT\r\n"
							+ "\t\t\trolle.name AS rollenname,\r\n"
							+ "\t\t\trolle.globaluniqueid AS globaluniqueid\r\n"
							+ "\t\t\tORDER BY rollenname;";
		
		try {
			log.debug("filterBusinessRolesForMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML persons = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"persons", 
					"person",
					queryParameters.getQueryParameters());
			return persons;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterPermissionsForMatrixView(GadgetLogger log , String company, String level1, String level2, String level3, String usertype, String active, String systemids) 
	{
		
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "match(p:Person) \r\n"
						+ "WHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+ queryParameters.addParameter("uniqueid", company, "c")+"})\r\n" ;
				
		
		if (!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT")))
		statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n" ;
		
		if (!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n" ;
		
		if (!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT")))
			statement+=  " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n" ;
		
		if (!(level1 == null ) && level1.equals("NOTRELEVANT"))	
			statement+=  " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n" ;
		
		if (!(level2 == null ) && level2.equals("NOTRELEVANT"))	
			statement+=  " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n" ;
		
		if (!(level3 == null ) && level3.equals("NOTRELEVANT"))	
			statement+=  " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n" ;

		if (!(usertype == null || usertype.equals("")))	
			statement+=  " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n" ;
		
		if (!(active == null || active.equals("")))	
			statement+=  " AND p.status = "+queryParameters.addParameter("status", active, "p")+" \r\n" ;
		
	
		// This string starts with no space, so it relies on the previous condition ending in
		// "\r\n". When no filter is added, it follows the company line, which does end in "\r\n".
		statement +=  "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n" 
				+ "OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"
				+ "OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n" 
				+ "OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"
				+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"
				+ "MATCH(a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n";

		
		if (!(systemids == null || systemids.equals("")))	
		{
			String [] systemidarr = systemids.split(",");
			for (int i=0; i< systemidarr.length; i++)
			{
				log.info("filterPermissionsForMatrixView... Datahelper()... i: " + i + " " + systemidarr[i]);
				if (i == 0)
					statement+=  " WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
				else
					statement+=  " or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a");
				
			}
			
			statement+=  ") ";
		}
		
		
		
		// The rows group by system and security object, so count(DISTINCT p) is the number of
		// persons who hold each right. The result is ordered by the most common right first
		// within each system.
		statement +=  "return \r\n" 
				+ "distinct a.name as systemname, a.systemid as systemid, s.name as rightsname, s.description as description, s.globaluniqueid as globaluniqueid, count(DISTINCT p) as count order by systemname, count desc, rightsname"; 
		
			
		
		try {
			log.debug("filterPermissionsForMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"rights", 
					"right",
					queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static XML filterPermissionsForPersonMatrixView(GadgetLogger log , String rolemodelid, String surname, String givenname, String hasexcessivepermissions, String hasmissingpermissions, String hasroles, String type, String status, String systemids) 
	{
		
		
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Person)\r\n" ;
				
		// surname, givenname, type and status are called with equals() and are never checked for
		// null, so a null value here throws a NullPointerException. An empty string means the
		// filter is not applied.
		if (!(surname.equals("") && givenname.equals("") && type.equals("") && status.equals("")))
		{
			// The first condition that is added opens the WHERE clause and each later one is
			// joined with AND. Each filter below sets first to false once it has added its
			// condition.
			boolean first = true;
		
			if (!surname.equals(""))
			{
				first = false;
				statement+= " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n" ;
			}
			
			if (!givenname.equals(""))
			{
				if (first)
					statement+= " WHERE ";
				else
					statement+= " AND ";
				
				statement+= "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n" ;
				first = false;
			}
		
			if (!type.equals(""))
			{
				if (first)
					statement+= " WHERE ";
				else
					statement+= " AND ";
				
				statement+= " p.type = "+ queryParameters.addParameter("type", type, "p")+"\r\n" ;
				first = false;
			}
			
			if (!status.equals(""))
			{
				if (first)
					statement+= " WHERE ";
				else
					statement+= " AND ";
				
				if (status.equalsIgnoreCase("other"))
					statement+= "( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				else
					statement+= "p.status = " + queryParameters.addParameter("status", status, "p") +"\r\n";
					
				first = false;
			}
		}
		statement+= "WITH p\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"
				+  "WITH p, count(r) AS directrolecount\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"
				+  "WITH p, directrolecount, count(rr) AS rolerequestcount\r\n"
				+  "OPTIONAL MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"
				+  "WITH p, directrolecount, rolerequestcount, count(r) AS responsiblecount\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"
				+  "OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"
				+  "WITH p, directrolecount, rolerequestcount, responsiblecount, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"
				+  "OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"
				+  "WITH p, directrolecount, rolerequestcount, responsiblecount, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n"
				+  "OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n"
				+  "WITH p, directrolecount, rolerequestcount, responsiblecount, allrolerights, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n"
				+  "WITH \r\n"
				+  "  p,\r\n"
				+  "  directrolecount,\r\n"
				+  "  rolerequestcount, \r\n"
				+  " responsiblecount, \r\n"
				+  "   size([ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ]) AS excessivepermissioncount,\r\n"
				+  "  size([ globaluniqueid IN allrolerights WHERE NOT globaluniqueid IN assigneduserrights ]) AS missingpermissioncount\r\n";
					
		
				
		
			// These three flags only accept "true" or "false", in any case. Any other non-empty
			// value adds no condition, and that can leave a WHERE with no condition only when
			// nothing else is added.
			if (!(hasroles.equals("") && hasexcessivepermissions.equals("") && hasmissingpermissions.equals("")))
			{
				boolean first = true;
			
				if (hasroles.equalsIgnoreCase("true"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+= " directrolecount > 0 \r\n";
					first = false;
				}
				else
				if (hasroles.equalsIgnoreCase("false"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+=  " directrolecount = 0 \r\n";
					first = false;
				}
				
				if (hasexcessivepermissions.equalsIgnoreCase("true"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+=  " excessivepermissioncount > 0 \r\n";
					first = false;
				}
				else
				if (hasexcessivepermissions.equalsIgnoreCase("false"))
				{
						if (first)
							statement+= " WHERE ";
						else
							statement+= " AND ";
						statement+=  " excessivepermissioncount = 0 \r\n";
						first = false;
				}
				
				if (hasmissingpermissions.equalsIgnoreCase("true"))
				{
					if (first)
						statement+= " WHERE ";
					else
						statement+= " AND ";
					statement+=  " missingpermissioncount > 0 \r\n";
					first = false;
				}
				else
					if (hasmissingpermissions.equalsIgnoreCase("false"))
					{
							if (first)
								statement+= " WHERE ";
							else
								statement+= " AND ";
							statement+=  " missingpermissioncount = 0 \r\n";
							first = false;
					}
	
			}
	
		
		// This WHERE comes after the WITH above, so it filters on the computed counts rather than
		// on Person properties.
		statement +=  "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n" 
				+ "OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"
				+ "OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n" 
				+ "OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"
				+ "OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"
				+ "MATCH(a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n";
		
		
		// The systemid filter below is placed after a MATCH, so its WHERE applies only to that
		// MATCH clause.
		if (!(systemids == null || systemids.equals("")))	
		{
			String [] systemidarr = systemids.split(",");
			for (int i=0; i< systemidarr.length; i++)
			{
				log.info("filterPermissionsForPersonMatrixView... Datahelper()... i: " + i + " " + systemidarr[i]);
				if (i == 0)
					statement+=  " WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i] , "a");
				else
					statement+=  " or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a");
				
			}
			
			statement+=  ") ";
		}
		

				statement +=  "return \r\n"
				+ "distinct a.name as systemname, a.systemid as systemid, s.name as rightsname, s.description as description, s.globaluniqueid as globaluniqueid, count(DISTINCT p) as count order by systemname, count desc, rightsname"; 
		
			
		
		try {
			log.debug("filterPermissionsForPersonMatrixView... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));	
				
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(
					statement, 
					"rights", 
					"right",
					queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Builds and runs a matrix query: for the direct reports of one manager, lists each permission
	 * held through accounts, with how many of those persons hold it. Text filters are skipped when
	 * empty, and the three flag filters act only on "true" or "false", ignoring case. Returns null
	 * when the database call throws a GraphException.
	 */
	public static XML filterPermissionsForPersonManagerMatrixView(GadgetLogger log, String managerglobaluniqueid, String rolemodelid,
			String surname, String givenname, 
			String hasexcessivepermissions, String hasmissingpermissions, String hasroles,
			String type, String status, String systemids) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man")+"})\r\n";
		// The first four filters compare with equals, so surname, givenname, type and status must
		// not be null. Only systemids is checked for null later.
		if(!(surname.equals("") && givenname.equals("") && type.equals("") && status.equals(""))) {
			// The first flag decides whether the next condition opens the WHERE clause or is
			// joined with AND. Each branch must clear it, or a second WHERE would be emitted.
			boolean first = true;
			if(!surname.equals("")) {
				first = false;
				statement = statement + " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
			}
			if(!(givenname.equals(""))) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement +" AND ";	
				}				
				statement = statement + "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";
				first = false;
			}
			if(!(type.equals(""))) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";	
				}			
				statement = statement + " p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";
				first = false;
			}
			if(!(status.equals(""))) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";	
				}						
				// "other" matches any person whose status is none of the six listed values, with
				// no parameter bound. Any other value is compared for equality.
				if(status.equalsIgnoreCase("other")) {
					// Any status outside the known set
					statement = statement + "( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				}
				else {
					statement = statement + "p.status = "+queryParameters.addParameter("status", status, "p")+"\r\n";
				}
				first = false;
			}			
		}
		// The rolemodelid is bound under the same name "systemid" in every step, so all the role
		// steps filter on one application. Each WITH keeps p and the counts already made, so one
		// aggregation does not multiply the rows of the next.
		statement = statement + "WITH p\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
								"WITH p, count(r) AS directrolecount\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
								"WITH p, directrolecount, count(rr) AS rolerequestcount\r\n"+
								"OPTIONAL MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
								"WITH p, directrolecount, rolerequestcount, count(r) AS responsiblecount\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"+
								"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"+
								"WITH p, directrolecount, rolerequestcount, responsiblecount, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n"+
								"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n"+
								"WITH p, directrolecount, rolerequestcount, responsiblecount, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n"+
								"OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n"+
								"WITH p, directrolecount, rolerequestcount, responsiblecount, allrolerights, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n"+
								"WITH \r\n"+
								"  p,\r\n"+
								"  directrolecount,\r\n"+
								"  rolerequestcount, \r\n"+
								" responsiblecount, \r\n"+
								"   size([ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ]) AS excessivepermissioncount,\r\n"+
								"  size([ globaluniqueid IN allrolerights WHERE NOT globaluniqueid IN assigneduserrights ]) AS missingpermissioncount\r\n"+
								"";
		// This WHERE follows the final WITH, so it filters on the counts just computed. Values
		// other than "true" or "false" add no condition, but they still enter this block.
		if(!(hasroles.equals("") && hasexcessivepermissions.equals("") && hasmissingpermissions.equals(""))) {
			boolean first = true;
			if(hasroles.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount > 0 \r\n";
				first = false;
			}
			else if(hasroles.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount = 0 \r\n";
				first = false;
			}
			if(hasexcessivepermissions.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount > 0 \r\n";
				first = false;
			}
			else if(hasexcessivepermissions.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount = 0 \r\n";
				first = false;
			}
			if(hasmissingpermissions.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount > 0 \r\n";
				first = false;
			}
			else if(hasmissingpermissions.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount = 0 \r\n";
				first = false;
			}
		}
		// A person with no account permission in a matching application drops out here, because
		// this is a plain MATCH, not an OPTIONAL one.
		statement = statement + "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n"+
					"OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"+
					"OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n"+
					"OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"+
					"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"+
					"MATCH(a:Application)-[:OWNS_SECURITYOBJECT]->(s:SecurityObject)<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n"+ 
					"";
		// The split keeps blank entries between commas, and each one becomes its own systemid
		// parameter. For example, "A,B" gives WHERE ( a.systemid = $systemid0 or a.systemid =
		// $systemid1 ).
		if(!(systemids == null || systemids.equals(""))) {
			String[] systemidarr = systemids.split(",");
			for(int i=0; i<systemidarr.length;i++) {
				log.info("filterPermissionsForPersonManagerMatrixView... Datahelper()... i: "+i+" "+systemidarr[i]);
				if (i == 0) {
					statement = statement +" WHERE  ( a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a")+"";
				}
				else {
					statement = statement +" or  a.systemid = "+queryParameters.addParameter("systemid"+i, systemidarr[i], "a")+"";
				}
			}
			// The parenthesis must close only when it was opened above, so the OR list stays
			// grouped.
			statement = statement +") ";
		}
		// count(DISTINCT p) counts persons per permission row, and the rows are sorted by system,
		// then by the most widely held permission.
		statement = statement +"return \r\ndistinct a.name as systemname, a.systemid as systemid, s.name as rightsname, s.description as description, s.globaluniqueid as globaluniqueid, count(DISTINCT p) as count order by systemname, count desc, rightsname";
		try {
			// This logs the statement with its parameters filled in, for debugging only. The
			// database receives the placeholders and the parameter map.
			log.debug("filterPermissionsForPersonManagerMatrixView... Datahelper()... statement: "+queryParameters.replacePlaceholderParameter(statement));
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(statement, "rights", "right", queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * Builds one permission column for a person list. For every person in the company, it reports
	 * whether the person holds permission rid, has open add or remove tasks for it, and which
	 * roles of the rolemodelid application grant it. Returns null when the database call throws a
	 * GraphException.
	 */
	public static XML getPermissionColumnForPersonListByGlobaluniqueid(GadgetLogger log, String rolemodelid, String rid, String company, String level1, String level2, String level3, String usertype, String active, String pids, String switcher) {
	    String[] pidarr = null;
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... running");
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... rid: "+rid);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... company: "+company);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... level1: "+level1);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... level2: "+level2);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... level3: "+level3);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... usertype: "+usertype);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... active: "+active);
		log.info("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... switcher: "+switcher);
		
		QueryParameters queryParameters = new QueryParameters();
		// company is bound without a null check, so this condition is always added. Every optional
		// filter after it can therefore start with AND.
		String statement = "match(p:Person) \r\nWHERE (p)-[:EMPLOYED_BY]->(:Company{globaluniqueid:"+queryParameters.addParameter("uniqueid", company, "c")+"})\r\n";

		// "NOTRELEVANT" is excluded here and handled below, where it means the person has no unit
		// at that level.
		if(!(level1 == null || level1.equals("") || level1.equals("NOTRELEVANT"))) {
			statement = statement + " AND (p)-[:ASSIGNED_TO_LEVEL1]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid1", level1, "d")+"})\r\n";
		}
		
		if(!(level2 == null || level2.equals("") || level2.equals("NOTRELEVANT"))) {
			statement = statement + " AND (p)-[:ASSIGNED_TO_LEVEL2]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid2", level2, "e")+"})\r\n";
		}
		
		if(!(level3 == null || level3.equals("") || level3.equals("NOTRELEVANT"))) {
			statement = statement + " AND (p)-[:ASSIGNED_TO_LEVEL3]->(:Orgunit{globaluniqueid:"+queryParameters.addParameter("uniqueid3", level3, "f")+"})\r\n";
		}
		
		// For "NOTRELEVANT", this selects persons whose orgunit id at that level is null or empty,
		// instead of matching an assigned unit.
		if(!(level1 == null)) {
			if(level1.equals("NOTRELEVANT")) {
				statement = statement + " AND (p.orgunit1id is null or p.orgunit1id = '') \r\n";
			}
		}
		if(!(level2 == null)) {
			if(level2.equals("NOTRELEVANT")) {
				statement = statement + " AND (p.orgunit2id is null or p.orgunit2id = '') \r\n";
			}
		}
		if(!(level3 == null)) {
			if(level3.equals("NOTRELEVANT")) {
				statement = statement + " AND (p.orgunit3id is null or p.orgunit3id = '') \r\n";
			}
		}

		
		if(!(usertype == null || usertype.equals(""))) {
			statement = statement + " AND p.type = "+queryParameters.addParameter("type", usertype, "p")+" \r\n";
		}
		if(!(active == null || active.equals(""))) {
			statement = statement + " AND p.status = "+queryParameters.addParameter("status", active, "p")+" \r\n";
		}
		// Several names are bound more than once: uniqueid2 and uniqueid3 are reused here with rid
		// after holding the level values, and rolemodelid2 appears twice. How addParameter treats
		// a repeated name decides what the earlier filters compare against.
		statement = statement + "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n"+
								"OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"+
								"OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n"+
								"OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"+
								"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"+
								"OPTIONAL MATCH(so:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid3", rid, "s")+"})<-[:OWNS_SECURITYOBJECT]-(sys) with o1, o2, o3, p, count(p2) as personmanagercount, co, so, sys \r\n"+
								"OPTIONAL MATCH(addr:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid11", rid, "s")+"})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'add'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"+
								"with o1, o2, o3, p, personmanagercount, co, so, sys, count(addr) as toaddcount \r\n"+
								"OPTIONAL MATCH(delr:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid12", rid, "s")+"})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'remove'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"+
								"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, count(delr) as todeletecount \r\n"+
								"OPTIONAL MATCH(s:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid2", rid, "s")+"})<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n"+ 
								"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac \r\n";
		// The query carries every earlier variable through each WITH, because any variable left
		// out is no longer in scope. righthasrolerelation counts the roles of the application that
		// contain rid, for any person.
		statement = statement + "OPTIONAL MATCH(sp:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid7", rid, "sp")+"})<-[rper:CONTAINS_PERMISSION]-(r:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid", rolemodelid, "app")+"})"+
								"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, count(rper) as righthasrolerelation, \r\n"+
								"EXISTS{\r\n"+
								"    MATCH (p)-[:HAS_ROLE]->(r1:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app")+"})\r\n"+
								"    MATCH (r1)-[:CONTAINS_ROLE*0..]->(r2:Role)-[:CONTAINS_PERMISSION]->(s2:SecurityObject)"+
								"WHERE s2.globaluniqueid = "+queryParameters.addParameter("uniqueid3", rid, "s2")+"\r\n"+
								"} as righthasrolepersonrelation ";
		statement = statement + "OPTIONAL MATCH (p)-[:HAS_ROLE]->(assigned:Role)<-[:OWNS_ROLE]-(app2:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app2")+"}) "+
								"WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, collect(DISTINCT assigned) AS assigned_roles "+
								"WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN assigned_roles\r\n"+
								"      WHERE r IS NOT NULL AND EXISTS {\r\n"+
								"        MATCH (r)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(s5:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid4", rid, "s5")+"})"+
								"\r\n      }\r\n"+
								"     ] AS rollen_nodes WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN rollen_nodes | r.globaluniqueid] AS rolelist ";
		statement = statement +  "return \r\ndistinct p.uniqueid as pid, toaddcount, todeletecount, ac.globaluniqueid as accountglobaluniqueid, p.globaluniqueid as globaluniqueid, p.objectid as objectid, p.surname as surname, p.givenname as givenname, \r\n"+
						"p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as level1, o2.name as level2, o3.name as level3, \r\n"+
						"o1.name + \"-\" + o2.name + \"-\" + o3.name as department, \r\n"+
						"personmanagercount, co.name as company, s.uniqueid as rid, so.globaluniqueid as globaluniqueidpermission, so.name as rightname, s.name as hasright, righthasrolerelation, righthasrolepersonrelation, rolelist, sys.systemid as systemid, sys.name as systemname  order by company, level1, level2, level3, personmanagercount, status, type, surname, givenname";
		

		try {
			log.debug("getPermissionColumnForPersonListByGlobaluniqueid... Datahelper()... statement: "+queryParameters.replacePlaceholderParameter(statement));
			XML rights = Roles.dacconnection.dacsystemdb().db().getXML(statement, "rights", "right", queryParameters.getQueryParameters());
			return rights;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}



	// Builds a Cypher query for the person matrix list, filtered and sorted by the given parameters,
	// and returns its result as XML, paged when a page number is given.
	public static XML getPMColForPersonMatrixListByGlobaluniqueid(GadgetLogger log, String rolemodelid, String rid,
			String surname, String givenname, String hasexcessivepermissions, String hasmissingpermissions,
			String hasroles, String type, String status, String pids, String switcher, String sortfield,
			String sortdirection, int pagesize, int page) {
		// Every filter value is written to the info log unmasked, including names.
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... running");
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... rid: " + rid);
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... surname: " + surname);
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... givenname: " + givenname);
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... hasexcessivepermissions: "
				+ hasexcessivepermissions);
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... hasmissingpermissions: "
				+ hasmissingpermissions);
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... hasroles: " + hasroles);
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... status: " + status);
		log.info("getPMColForPersonMatrixListByGlobaluniqueid... Datahelper()... switcher: " + switcher);
		String sortstring = "";
		if (sortfield != null && sortfield.equals("responsibilities")) {
			sortstring = "(toInteger(accountresponsiblecount) + toInteger(rightsresponsiblecount))" + sortdirection;
		} else {
			sortstring = sortfield + " " + sortdirection;
		}

		QueryParameters queryParameters = new QueryParameters();

		// 1. Schritt -> Personen ermitteln, die zu filtern sind
		String statement = "MATCH (p:Person)\r\n";

		// Empty string means "no filter" for surname, givenname, type and status, and none of them
		// may be null. The first flag makes sure only one WHERE is emitted and every later
		// condition joins with AND.
		if (!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("")) {
			boolean first = true;
			if (!surname.equals("")) {
				first = false;
				statement = statement + " WHERE p.surnamelow contains "
						+ queryParameters.addParameter("surname", surname, "p") + "\r\n";
			}
			if (!givenname.equals("")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + "p.givennamelow contains "
						+ queryParameters.addParameter("givenname", givenname, "p") + "\r\n";
				first = false;
			}
			if (!type.equals("")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + " p.type = " + queryParameters.addParameter("type", type, "p") + "\r\n";
				first = false;
			}
			if (!status.equals("")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				// "other" matches any status outside the six listed values. It is written as a
				// literal condition, so no parameter is added for it.
				if (status.equalsIgnoreCase("other")) {
					statement = statement
							+ "( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";

				} else {
					statement = statement + "p.status = " + queryParameters.addParameter("status", status, "p") + "\r\n";
				}
				first = false;
			}
		}

		// 2. Personen--Rollen ermitteln
		// Lokale Rollen für eine Person ermitteln -> muss Rollenfilter berücksichtigen
		statement = statement + "WITH p\r\n" + //
				"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"
				+ queryParameters.addParameter("systemid", rolemodelid, "a") + "})\r\n" + //
				"WITH p, count(r) AS directrolecount\r\n" + //
				"OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r)<-[:OWNS_ROLE]-(:Application {systemid:"
				+ queryParameters.addParameter("systemid", rolemodelid, "a") + "})\r\n" + //
				"WITH p, directrolecount, count(rr) AS rolerequestcount\r\n" + //
				"OPTIONAL MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"
				+ queryParameters.addParameter("systemid", rolemodelid, "a") + "})\r\n" + //
				"WITH p, directrolecount, rolerequestcount, count(r) AS responsiblecount\r\n" + //
				"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"
				+ queryParameters.addParameter("systemid", rolemodelid, "a") + "}) \r\n" + //
				"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n" + //
				"WITH p, directrolecount, rolerequestcount, responsiblecount, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n"
				+ //
				"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application {systemid:"
				+ queryParameters.addParameter("systemid", rolemodelid, "a") + "}) \r\n" + //
				"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n" + //
				"WITH p, directrolecount, rolerequestcount, responsiblecount, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n"
				+ //
				"OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n" + //
				"WITH p, directrolecount, rolerequestcount, responsiblecount, allrolerights, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n"
				+ //
				"WITH \r\n" + //
				"  p,\r\n" + //
				"  directrolecount,\r\n" + //
				"  rolerequestcount, \r\n" + //
				" responsiblecount, \r\n" + //
				"   size([ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ]) AS excessivepermissioncount,\r\n"
				+ //
				"  size([ globaluniqueid IN allrolerights WHERE NOT globaluniqueid IN assigneduserrights ]) AS missingpermissioncount\r\n";

		// Zweiter Filterdurchlauf: -> Ergebnis nach Bedingungen aus den vorher ermittelten Ergebnissen
		if (!hasroles.equals("") || !hasexcessivepermissions.equals("") || !hasmissingpermissions.equals("")) {
			// This second filter runs on the counts computed in the preceding WITH, so it drops
			// whole persons after aggregation. Values other than "true" or "false"
			// (case-insensitive) add no condition, and if none of the three match, no WHERE is
			// emitted at all. Example: account rights {A,B,C} and role rights {B,C,D} give
			// excessivepermissioncount 1 (A) and missingpermissioncount 1 (D).
			boolean first = true;
			if (hasroles.equalsIgnoreCase("true")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount > 0 \r\n";
				first = false;
			} else if (hasroles.equalsIgnoreCase("false")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount = 0 \r\n";
				first = false;
			}
			if (hasexcessivepermissions.equalsIgnoreCase("true")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount > 0 \r\n";
				first = false;
			} else if (hasexcessivepermissions.equalsIgnoreCase("false")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount = 0 \r\n";
				first = false;
			}
			if (hasmissingpermissions.equalsIgnoreCase("true")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount > 0 \r\n";
				first = false;
			} else if (hasmissingpermissions.equalsIgnoreCase("false")) {
				if (first) {
					statement = statement + " WHERE ";
				} else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount = 0 \r\n";
				first = false;
			}
		}

		// All matches against rid are OPTIONAL, so a person without the permission, requests or
		// accounts is still kept. Those columns then come back null, or 0 for the counts. Each
		// WITH has to carry forward every variable used later, otherwise it goes out of scope.
		statement = statement + //
				"OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n" + //
				"OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n" + //
				"OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n" + //
				"OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n" + //
				"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n" + //
				"OPTIONAL MATCH(so:SecurityObject {globaluniqueid: " + queryParameters.addParameter("uniqueid3", rid, "s")
				+ "})<-[:OWNS_SECURITYOBJECT]-(sys) with o1, o2, o3, p, count(p2) as personmanagercount, co, so, sys \r\n"
				+ //
				"OPTIONAL MATCH(addr:SecurityObject {globaluniqueid:"
				+ queryParameters.addParameter("uniqueid11", rid, "s")
				+ "})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'add'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"
				+ //
				"with o1, o2, o3, p, personmanagercount, co, so, sys, count(addr) as toaddcount \r\n" + //
				"OPTIONAL MATCH(delr:SecurityObject {globaluniqueid: "
				+ queryParameters.addParameter("uniqueid12", rid, "s")
				+ "})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'remove'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"
				+ //
				"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, count(delr) as todeletecount \r\n" + //
				"OPTIONAL MATCH(s:SecurityObject {globaluniqueid: "
				+ queryParameters.addParameter("uniqueid2", rid, "s")
				+ "})<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n" + //
				"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac \r\n" + //
				// hasRolePerson
				"OPTIONAL MATCH(sp:SecurityObject {globaluniqueid:"
				+ queryParameters.addParameter("uniqueid7", rid, "sp")
				+ "})<-[rper:CONTAINS_PERMISSION]-(r:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"
				+ queryParameters.addParameter("rolemodelid", rolemodelid, "app") + "})" + //
				"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, count(rper) as righthasrolerelation, \r\n"
				+ //
				"EXISTS{\r\n" + //
				"    MATCH (p)-[:HAS_ROLE]->(r1:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"
				+ queryParameters.addParameter("rolemodelid2", rolemodelid, "app") + "})\r\n" + //
				"    MATCH (r1)-[:CONTAINS_ROLE*0..]->(r2:Role)-[:CONTAINS_PERMISSION]->(s2:SecurityObject)"
				+ "WHERE s2.globaluniqueid = " + queryParameters.addParameter("uniqueid3", rid, "s2") + "\r\n" + //
				"} as righthasrolepersonrelation ";
		// rolelist holds the assigned roles of the rolemodel whose role hierarchy grants rid.
		// CONTAINS_ROLE*0.. also counts the role itself, so a role that holds the permission
		// directly is included.
		statement = statement + //
				// rolelist
				"OPTIONAL MATCH (p)-[:HAS_ROLE]->(assigned:Role)<-[:OWNS_ROLE]-(app2:Application {systemid:"
				+ queryParameters.addParameter("rolemodelid2", rolemodelid, "app2")
				+ "}) WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, collect(DISTINCT assigned) AS assigned_roles WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN assigned_roles\r\n"
				+ //
				"      WHERE r IS NOT NULL AND EXISTS {\r\n" + //
				"        MATCH (r)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(s5:SecurityObject {globaluniqueid:"
				+ queryParameters.addParameter("uniqueid4", rid, "s5") + "})\r\n" + //
				"      }\r\n" + //
				"     ] AS rollen_nodes WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN rollen_nodes | r.globaluniqueid] AS rolelist ";

		// Sort field and direction go into the query text, so only plain identifiers and ASC/DESC are kept
		String orderfield = String.valueOf(sortfield).replaceAll("[^A-Za-z0-9_]", "");
		// Anything other than asc or desc becomes empty, which leaves the database's default
		// ascending order.
		String orderdirection = sortdirection != null && (sortdirection.trim().equalsIgnoreCase("asc")
				|| sortdirection.trim().equalsIgnoreCase("desc")) ? sortdirection.trim() : "";
		statement = statement + "return \r\n" + //
				"distinct p.uniqueid as pid, toaddcount, todeletecount, ac.globaluniqueid as accountglobaluniqueid, p.globaluniqueid as globaluniqueid, p.objectid as objectid, p.surname as surname, p.givenname as givenname, \r\n"
				+ //
				"p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as level1, o2.name as level2, o3.name as level3, \r\n"
				+ //
				"o1.name + \"-\" + o2.name + \"-\" + o3.name as department, \r\n" + //
				"personmanagercount, co.name as company, s.uniqueid as rid, so.globaluniqueid as globaluniqueidpermission, so.name as rightname, s.name as hasright, righthasrolerelation, righthasrolepersonrelation, rolelist, sys.systemid as systemid  "
				+ //
				"order by " + orderfield + " " + orderdirection;

		// A page of 0 returns the whole result unpaged. The paged path inlines the parameter
		// values into the query text, while the unpaged path passes them as a parameter map.
		if (page != 0) {
			Paging paging = new Paging(Roles.dacconnection.dacsystemdb().db());

			try {
				log.debug("getPermissionColumnForPersonAccountAdminView()...: "
						+ queryParameters.replacePlaceholderParameter(statement));

				XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statement), "rights", "right",
						pagesize, page);
				return xmlPage;
			} catch (GraphException e) {
				// A failed query is only printed, and null is returned, so callers must handle a
				// null result.
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				return Roles.dacconnection.dacsystemdb().db().getXML(statement, "rights", "right",
						queryParameters.getQueryParameters());
			} catch (GraphException e) {
				e.printStackTrace();
				return null;
			}
		}

	}



	/**
	 * 
	 * check if a person has permission(s) and optionally to check for specified permissen types
	 * 
	 * 
	 * @param log
	 * @param managerglobaluniqueid globaluniqueid of the acting person manager
	 * @param rolemodelid the systemid of the application containing the rights to search for
	 * @param rid the globaluniqueid(!) of the specified permission to filter for
	 * @param surname surname of the searched person
	 * @param givenname givenname of the searched person
	 * @param type type of the searched person, e.g. 'employee'
	 * @param status status of the searched person, e.g. 'active'
	 * @param switcher listing mode, only logged here
	 * @return XML
	 */
	public static XML getPMColForPersonManagerMatrixListByGlu(GadgetLogger log, String managerglobaluniqueid, String rolemodelid, String rid, String surname, String givenname, String hasexcessivepermissions, String hasmissingpermissions, String hasroles, String type, String status, String switcher, String sortfield, String sortdirection, int pagesize, int page)
	{
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... running");
		
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... rid: " + rid);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... surname: " + surname);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... givenname: " + givenname);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... hasexcessivepermissions: "+hasexcessivepermissions);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... hasmissingpermissions: "+hasmissingpermissions);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... hasroles: "+hasroles);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... status: "+status);
		log.info("getPMColForPersonManagerMatrixListByGlu... Datahelper()... switcher: "+switcher);

		String sortstring = "";
		
		if(sortfield != null && sortfield.equals("responsibilities")) {	
			sortstring = "(toInteger(accountresponsiblecount) + toInteger(rightsresponsiblecount))"+sortdirection;
		}
		else {
			sortstring = sortfield+" "+sortdirection;
		}
		
		QueryParameters queryParameters = new QueryParameters();
		
		String statement = "MATCH (p:Person)<-[:IS_PERSONMANAGER]-(man:Person{globaluniqueid:"+queryParameters.addParameter("managerglobaluniqueid", managerglobaluniqueid, "man")+"})\r\n";
		
		// add the filters
		if(!surname.equals("") || !givenname.equals("") || !type.equals("") || !status.equals("")){

			// The first active filter opens the WHERE and every later one is joined with AND, so
			// the filters can be set in any combination.
			boolean first = true;
			
			if(!surname.equals("")) {
				
				first = false;
				statement = statement + " WHERE p.surnamelow contains "+queryParameters.addParameter("surname", surname, "p")+"\r\n";
			}
			
			if(!givenname.equals("")) {
								
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				
				statement = statement + "p.givennamelow contains "+queryParameters.addParameter("givenname", givenname, "p")+"\r\n";
				
				first = false;
			}
			if(!type.equals("")) {

				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				
				statement = statement + " p.type = "+queryParameters.addParameter("type", type, "p")+"\r\n";

				first = false;
			}
			if(!status.equals("")) {
						
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
					}
			
				// "other" is matched case-insensitively and selects every status outside the fixed
				// list below, without binding a parameter.
				if (status.equalsIgnoreCase("other")){
					// all other statuses
					statement = statement + "( p.status <> 'active' and p.status <> 'inactive' and p.status <> 'readytodelete' and p.status <> 'deletioninprogress' and p.status <> 'absent' and p.status <> 'planned' )";
				}else{
					statement = statement + "p.status = "+queryParameters.addParameter("status", status, "p")+"\r\n";
				}
				first = false;
			}
		}
	
		// Each OPTIONAL MATCH is closed by a WITH that aggregates, so every stage keeps exactly
		// one row per person even when nothing matches; count then gives 0 instead of dropping the
		// person.
		statement = statement + 
				"WITH p\r\n" +
						"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n" + 
						"WITH p, count(r) AS directrolecount\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(r)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
						"WITH p, directrolecount, count(rr) AS rolerequestcount\r\n" + 
						"OPTIONAL MATCH (p)-[:IS_ROLERESPONSIBLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"})\r\n"+
						"WITH p, directrolecount, rolerequestcount, count(r) AS responsiblecount\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n" + 
						"OPTIONAL MATCH (r)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n" + 
						"WITH p, directrolecount, rolerequestcount, responsiblecount, COLLECT(DISTINCT pm.globaluniqueid) AS directrolerights\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_ROLE]->(r:Role)-[:CONTAINS_ROLE*]->(rsub:Role)<-[:OWNS_ROLE]-(:Application {systemid:"+queryParameters.addParameter("systemid", rolemodelid, "a")+"}) \r\n" + 
						"OPTIONAL MATCH (rsub)-[:CONTAINS_PERMISSION]->(pm:SecurityObject) \r\n" + 
						"WITH p, directrolecount, rolerequestcount, responsiblecount, directrolerights, apoc.coll.toSet(COLLECT(DISTINCT pm.globaluniqueid) + directrolerights) AS allrolerights\r\n" + 
						"OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(a:Account)-[:HAS_PERMISSION]->(s:SecurityObject) \r\n" + 
						"WITH p, directrolecount, rolerequestcount, responsiblecount, allrolerights, COLLECT(DISTINCT s.globaluniqueid) AS assigneduserrights\r\n" + 
						"WITH \r\n" + 
						"  p,\r\n" + 
						"  directrolecount,\r\n" + 
						"  rolerequestcount, \r\n" +
						" responsiblecount, \r\n" +
						"   size([ globaluniqueid IN assigneduserrights WHERE NOT globaluniqueid IN allrolerights ]) AS excessivepermissioncount,\r\n" + 
						"  size([ globaluniqueid IN allrolerights WHERE NOT globaluniqueid IN assigneduserrights ]) AS missingpermissioncount\r\n";
	
		
		// These filters must follow the WITH above, because the counts they test only exist after
		// that aggregation. Each flag accepts "true" or "false" in any case; any other value adds
		// no condition.
		if(!hasroles.equals("") || !hasexcessivepermissions.equals("") || !hasmissingpermissions.equals("")) {
			boolean first = true;
			if(hasroles.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount > 0 \r\n";
				first = false;
			}
			else if(hasroles.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " directrolecount = 0 \r\n";
				first = false;
			}
			if(hasexcessivepermissions.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount > 0 \r\n";
				first = false;
			}
			else if(hasexcessivepermissions.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " excessivepermissioncount = 0 \r\n";
				first = false;
			}
			if(hasmissingpermissions.equalsIgnoreCase("true")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount > 0 \r\n";
				first = false;
			}
			else if(hasmissingpermissions.equalsIgnoreCase("false")) {
				if(first) {
					statement = statement + " WHERE ";
				}
				else {
					statement = statement + " AND ";
				}
				statement = statement + " missingpermissioncount = 0 \r\n";
				first = false;
			}
		}
		
		// rid is bound under several parameter names, so every match below looks at the same
		// single permission for each person.
		statement = statement + "OPTIONAL MATCH(o1:Orgunit{objectid:p.orgunit1id})\r\n"+
				"OPTIONAL MATCH(o2:Orgunit{objectid:p.orgunit2id})\r\n"+
				"OPTIONAL MATCH(o3:Orgunit{objectid:p.orgunit3id})\r\n"+
				"OPTIONAL MATCH(p)-[:IS_PERSONMANAGER]->(p2:Person)\r\n"+
				"OPTIONAL MATCH(p)-[:EMPLOYED_BY]->(co:Company)\r\n"+
				"OPTIONAL MATCH(so:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid3", rid, "s")+"})<-[:OWNS_SECURITYOBJECT]-(sys) with o1, o2, o3, p, count(p2) as personmanagercount, co, so, sys \r\n"+
				"OPTIONAL MATCH(addr:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid11", rid, "s")+"})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'add'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"+
				"with o1, o2, o3, p, personmanagercount, co, so, sys, count(addr) as toaddcount \r\n"+
				"OPTIONAL MATCH(delr:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid12", rid, "s")+"})<-[:HAS_REQUESTEDPERMISSION]-(:RequestedPermissionTask {action:'remove'})<-[]-(:Account|RequestedAccountTask)<-[]-(p) \r\n"+
				"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, count(delr) as todeletecount \r\n"+
				"OPTIONAL MATCH(s:SecurityObject {globaluniqueid: "+queryParameters.addParameter("uniqueid2", rid, "s")+"})<-[:HAS_PERMISSION]-(ac:Account)<-[:HAS_SECURITYPRINCIPAL]-(p)\r\n"+
				"with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac \r\n"+
				"OPTIONAL MATCH(sp:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid7", rid, "sp")+"})<-[rper:CONTAINS_PERMISSION]-(r:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid", rolemodelid, "app")+"})"+
                "with o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, count(rper) as righthasrolerelation, \r\n"+
				"EXISTS{\r\n"+
                "    MATCH (p)-[:HAS_ROLE]->(r1:Role)<-[:OWNS_ROLE]-(app:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app")+"})\r\n"+
                "    MATCH (r1)-[:CONTAINS_ROLE*0..]->(r2:Role)-[:CONTAINS_PERMISSION]->(s2:SecurityObject)WHERE s2.globaluniqueid = "+queryParameters.addParameter("uniqueid3", rid, "s2")+"\r\n"+
                "} as righthasrolepersonrelation ";

		statement = statement + 
		"OPTIONAL MATCH (p)-[:HAS_ROLE]->(assigned:Role)<-[:OWNS_ROLE]-(app2:Application {systemid:"+queryParameters.addParameter("rolemodelid2", rolemodelid, "app2")+"}) "+
		"WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, collect(DISTINCT assigned) AS assigned_roles "+
        "WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN assigned_roles\r\n"+
        "      WHERE r IS NOT NULL AND EXISTS {\r\n"+
        "        MATCH (r)-[:CONTAINS_ROLE*0..]->(:Role)-[:CONTAINS_PERMISSION]->(s5:SecurityObject {globaluniqueid:"+queryParameters.addParameter("uniqueid4", rid, "s5")+"})\r\n"+
        "      }\r\n"+
        "     ] AS rollen_nodes WITH o1, o2, o3, p, personmanagercount, co, so, sys, toaddcount, todeletecount, s, ac, righthasrolerelation, righthasrolepersonrelation, [r IN rollen_nodes | r.globaluniqueid] AS rolelist ";
        
		// The row is made distinct per person, permission and account, and the ORDER BY is built
		// from the quoted sort field, not from the raw input.
		statement = statement + 
				"return \r\n" + 
				"distinct p.uniqueid as pid, toaddcount, todeletecount, ac.globaluniqueid as accountglobaluniqueid, p.globaluniqueid as globaluniqueid, p.objectid as objectid, p.surname as surname, p.givenname as givenname, \r\n" + 
				"p.status as status, p.statusreason as statusreason, p.statusadditional as statusadditional, p.type as type, o1.name as level1, o2.name as level2, o3.name as level3, \r\n" + 
				"o1.name + \"-\" + o2.name + \"-\" + o3.name as department, \r\n" + 
				"personmanagercount, co.name as company, s.uniqueid as rid, so.globaluniqueid as globaluniqueidpermission, so.name as rightname, s.name as hasright, righthasrolerelation, righthasrolepersonrelation, rolelist, sys.systemid as systemid "+
				orderByClause(sortfield, sortdirection);

		// A page of 0 means "no paging" and returns every row in one XML document.
		if(page != 0){

			Paging paging = new Paging(Roles.dacconnection.dacsystemdb().db());	
			
			try {

				// The paged path inlines the parameters into the statement text before running it,
				// while the unpaged path passes them separately.
				log.debug("getPMColForPersonManagerMatrixListByGlu()...: "+queryParameters.replacePlaceholderParameter(statement));

				XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statement), "rights", "right", pagesize, page);
					
					return xmlPage;

			} catch (GraphException e) {

		
				// On a graph error the caller receives null instead of an exception, in both
				// branches.
				e.printStackTrace();
				return null;
			}
				
		}else{

			try {
				
				return Roles.dacconnection.dacsystemdb().db().getXML(statement,"rights","right", queryParameters.getQueryParameters());
				
								
			} catch (GraphException e) {
				
				e.printStackTrace();
				
				return null;
			}
				
		}
		
		
	}
	
	/**
	 * builds the order by clause, quoting each part of the sort field as an identifier
	 * and accepting only the cypher sort direction keywords
	 */
	private static String orderByClause(String sortfield, String sortdirection) {
		// A null or blank sort field yields no ORDER BY at all, so the rows come back in database
		// order.
		if (sortfield == null || sortfield.trim().isEmpty()) {
			return "";
		}
		StringBuilder field = new StringBuilder();
		// The -1 limit keeps empty segments, so "a..b" still produces three quoted parts instead
		// of silently dropping one.
		for (String part : sortfield.trim().split("\\.", -1)) {
			if (field.length() > 0) {
				field.append('.');
			}
			// Each dot-separated part is wrapped in backticks with inner backticks doubled, so the
			// sort field can only ever name an identifier, e.g. "p.surname" becomes `p`.`surname`.
			field.append('`').append(part.trim().replace("`", "``")).append('`');
		}
		String direction = sortdirection == null ? "" : sortdirection.trim();
		// Only the four Cypher direction keywords are accepted, in any case; anything else becomes
		// empty, which leaves Cypher's default ascending order.
		if (!direction.matches("(?i)asc|ascending|desc|descending")) {
			direction = "";
		}
		return " order by " + field + " " + direction;
	}

    /**
     * create a new role (with rights and persons as options)
     * 
     * @param log Logger from gadget
     * @param rolemodelid rolemodelid of the role model that owns the new role
     * @param parentroleid the roleid of the role to be build under
     * @param rolename name of the new role
     * @param roledescription description of the new role
     * @param rids string of right uniqueids to be connected to the new role
     * @param pids string of person uniqueids to be connected to the new role
     * @param subroleid if set, the rights are not connected
     * @return true if successfull
     */
    public static boolean createRole( GadgetLogger log, String rolemodelid, String parentroleid, String rolename, String roledescription, String rids, String pids, String subroleid) {

    	// The role id is fetched before any statement is built, because every statement below
    	// matches the new role by this id.
    	String roleid = getNextRoleid( log, rolemodelid );
    	
		QueryParameters queryParameters = new QueryParameters();
		
		List<String> lstatement = new ArrayList<>();
		
		String statement;

		// The statements run as one list with one shared parameter set, so every placeholder name
		// in this batch has to differ, hence roleid2, roleid4 and so on.
		statement = 		"MATCH (rm:RoleModel {rolemodelid: "+queryParameters.addParameter("rolemodelid", rolemodelid, "rm")+"}) "
							+  "MERGE (rm)-[:OWNS_ROLE]->(r:Role {roleid: "+queryParameters.addParameter("roleid", roleid, "r")+"});\r\n";
			
		lstatement.add(statement);
		
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid2", roleid, "r")+"}) "
							+  "set r.uniqueid = "+queryParameters.addParameter("roleid3", roleid, "r")+";\r\n";
		
		lstatement.add(statement);
		
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid4", roleid, "r")+"}) "
							+  "set r.name = "+queryParameters.addParameter("name", rolename, "r")+";";
		
		lstatement.add(statement);
		
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid5", roleid, "r")+"}) "
							+  "set r.description = "+queryParameters.addParameter("description", roledescription, "r")+";";
		
		lstatement.add(statement);

		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid5", roleid, "r")+"}) "
						+  "set r.assignment_type = "+queryParameters.addParameter("assignment_type", "manual", "r")+";";
		
		lstatement.add(statement);
		
		// The new role is hung under the parent with a CONTAINS_ROLE edge pointing from parent to
		// child; if the parent id matches no role, nothing is created.
		statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid6", roleid, "r")+"}) "
						+  "MATCH(r2:Role {roleid: "+queryParameters.addParameter("parentroleid", parentroleid, "r2")+"}) "
						+  "CREATE (r)<-[:CONTAINS_ROLE]-(r2);";
	
		lstatement.add(statement);
		
		
		try {
			
			boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatement,queryParameters.getQueryParameters());
			
			if(success == false) {
				
				//return negative boolean is error to be catched
				return false;
			}
					
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		log.info("createRole... Datahelper()... roleid: "+roleid);

		
		// Rights are linked only when rids is non-empty and no subroleid is given.
		if (rids != null && !rids.equals("") && (subroleid == null || subroleid.equals(""))) {
			
			// The split does not trim, so ids must be comma-separated with no spaces; a trailing
			// comma adds no empty id.
			String[] ridarr = rids.split(",");

			// create List<String> containing a statement for each permission-uniqueid 
			
			List<String> lstatementRR = new ArrayList<>();
			QueryParameters queryParametersRR = new QueryParameters();
			
			
			for (int i = 0; i < ridarr.length; i++){
				
			
				// The index suffix keeps the parameter names unique within the batch, e.g.
				// roleid0/uniqueid0, roleid1/uniqueid1.
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRR.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (s:SecurityObject {uniqueid:"+queryParametersRR.addParameter("uniqueid"+String.valueOf(i), ridarr[i], "s")+"}) "
									+  "CREATE (r)-[:CONTAINS_PERMISSION]->(s);";
					
				lstatementRR.add(statement);
					
			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRR,queryParametersRR.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
			}
		}

		// Persons are linked in their own batch after the rights, so a failure here leaves the
		// role and its rights in place.
		if (pids != null && !pids.equals("")) {

			String[] pidarr = pids.split(",");

			// create List<String> containing a statement for each person-uniqueid 
			
			List<String> lstatementRP = new ArrayList<>();
			QueryParameters queryParametersRP = new QueryParameters();
			
			
			for (int i = 0; i < pidarr.length; i++){
				
			
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRP.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (p:Person {uniqueid:"+queryParametersRP.addParameter("uniqueid"+String.valueOf(i), pidarr[i], "p")+"}) "
									+  "CREATE (r)<-[:HAS_ROLE]-(p);";
					
				lstatementRP.add(statement);
					
			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRP,queryParametersRP.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}else {
					return true;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
			
		}
				
		return true;
	}
    
    public static boolean addPersonToRole( GadgetLogger log, String roleid, String pids) {

		log.info("addPersonToRole... Datahelper()... roleid: "+roleid);

		// A null or empty pids list changes nothing and counts as success.
		if (pids != null && !pids.equals("")) {

			String statement;

			String[] pidarr = pids.split(",");

			// create List<String> containing a statement for each person-uniqueid 
			
			List<String> lstatementRP = new ArrayList<>();
			QueryParameters queryParametersRP = new QueryParameters();
			
			
			for (int i = 0; i < pidarr.length; i++){
				
			
				// The index suffix keeps each statement's parameter names distinct inside the
				// shared parameter set.
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRP.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (p:Person {uniqueid:"+queryParametersRP.addParameter("uniqueid"+String.valueOf(i), pidarr[i], "p")+"}) "
									+  "CREATE (r)<-[:HAS_ROLE]-(p);";
					
				lstatementRP.add(statement);
					
			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRP,queryParametersRP.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}else {
					return true;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
			
		}
				
		return true;
	}
    
    public static boolean addRightToRole( GadgetLogger log, String roleid, String rids) {

		log.info("addRightToRole... Datahelper()... roleid: "+roleid);

		// A null or empty rids list changes nothing and counts as success.
		if (rids != null && !rids.equals("")) {

			String statement;

			String[] ridarr = rids.split(",");

			// create List<String> containing for each right-uniqueid 
			
			List<String> lstatementRR = new ArrayList<>();
			QueryParameters queryParametersRR = new QueryParameters();
			
			
			for (int i = 0; i < ridarr.length; i++){
				
			
				// The index suffix keeps each statement's parameter names distinct inside the
				// shared parameter set.
				statement = 		"MATCH (r:Role {roleid: "+queryParametersRR.addParameter("roleid"+String.valueOf(i), roleid, "r")+"}) "
									+  "MATCH (s:SecurityObject {uniqueid:"+queryParametersRR.addParameter("uniqueid"+String.valueOf(i), ridarr[i], "s")+"}) "
									+  "CREATE (r)-[:CONTAINS_PERMISSION]->(s);";
					
				lstatementRR.add(statement);

			}
			
			
			
			try {
				
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRR,queryParametersRR.getQueryParameters());
				
				if(success == false) {
					
					//return negative boolean is error to be catched
					return false;
				}else {
					return true;
				}
						
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
			
		}
				
		return true;
	}
    
    public static boolean addRoleToRole( GadgetLogger log, String parentroleid, String subroleid) {
    	String statement;

    	QueryParameters queryParameters = new QueryParameters();
    	
    	// The edge points from parent to sub role, the same direction used when createRole
    	// attaches a new role under its parent.
    	statement = 		"MATCH (r:Role {roleid: "+queryParameters.addParameter("parentroleid", parentroleid, "r")+"}) "
						+  "MATCH(r2:Role {roleid: "+queryParameters.addParameter("subroleid", subroleid, "r2")+"}) "
						+  "CREATE (r)-[:CONTAINS_ROLE]->(r2);";
    	
		try {
			
			// The result of execute is not checked, so this method returns false only when a
			// GraphException is thrown.
			Roles.dacconnection.dacsystemdb().db().execute(statement,queryParameters.getQueryParameters());
			
			return true;
				
		} catch (GraphException e) {
			
			log.error("addRoleToRole...[ERROR]: "+e);
			e.printStackTrace();
			
			return false;
		}	
	}



    /**
     * Removes the HAS_ROLE link between one role and each person whose uniqueid is in the
     * comma-separated pids. A null or empty pids deletes nothing and still returns true, and a
     * GraphException is only printed and also returns true, so true does not prove that anything
     * was removed.
     */
    public static boolean deletePersonFromRole(GadgetLogger log, String roleid, String pids) {
		log.info("deletePersonToRole... Datahelper()... roleid: " + roleid);
		if(pids != null && !pids.equals("")) {
			// No trimming: "a, b" yields the ids "a" and " b", and the second will match no person
			// unless a uniqueid really starts with a space.
			String [] pidarr = pids.split(",");
			List<String> lstatementRP = new ArrayList<String>();
			QueryParameters queryParametersRP = new QueryParameters();
			for(int i=0;i<pidarr.length;i++) {
				// Each statement gets its own parameter names (roleid0/uniqueid0,
				// roleid1/uniqueid1, ...) because every statement shares one QueryParameters map;
				// reusing a single name would let later ids overwrite earlier ones.
				String statement = "MATCH (r:Role {roleid: "+queryParametersRP.addParameter("roleid" + String.valueOf(i),roleid, "r")+"})<-[rel:HAS_ROLE]-(p:Person {uniqueid:" + queryParametersRP.addParameter("uniqueid" + String.valueOf(i),pidarr[i], "p") + "}) DELETE rel;";
				lstatementRP.add(statement);
			}
			try {
				// All statements go to the database in one execute call together with the combined
				// parameter map; the returned flag is passed back unchanged.
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRP, queryParametersRP.getQueryParameters());
				if(success) {
					return true;
				}else {
					return false;
				}
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
		}else {
			return true;
		}
		
    }
    
    /**
     * Same contract as deletePersonFromRole, but for CONTAINS_PERMISSION links from the role to
     * SecurityObjects listed in rids: empty or null input and a GraphException both return true.
     */
    public static boolean deleteRightFromRole(GadgetLogger log, String roleid, String rids) {
		log.info("deleteRightToRole... Datahelper()... roleid: " + roleid);
		if(rids != null && !rids.equals("")) {
			String [] ridarr = rids.split(",");
			List<String> lstatementRR = new ArrayList<String>();
			QueryParameters queryParametersRR = new QueryParameters();
			for(int i=0;i<ridarr.length;i++) {
				// Parameter names are suffixed with the loop index so the entries stay distinct
				// within the shared parameter map.
				String statement = "MATCH (r:Role {roleid: "+queryParametersRR.addParameter("roleid" + String.valueOf(i),roleid, "r")+"})-[rel:CONTAINS_PERMISSION]->(s:SecurityObject {uniqueid:" + queryParametersRR.addParameter("uniqueid" + String.valueOf(i),ridarr[i], "s") + "}) DELETE rel;";
				lstatementRR.add(statement);
			}
			try {
				boolean success = Roles.dacconnection.dacsystemdb().db().execute(lstatementRR, queryParametersRR.getQueryParameters());
				if(success) {
					return true;
				}else {
					return false;
				}
			} catch (GraphException e) {
				e.printStackTrace();
				return true;
			}
		}else {
			return true;
		}
	}
    
    /**
     * Deletes only the direct CONTAINS_ROLE edge from parent to sub role; both role nodes remain.
     * Returns false only when a GraphException is raised, so a pair with no such edge still
     * returns true.
     */
    public static boolean deleteRoleFromRole(GadgetLogger log, String parentroleid, String subroleid) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (r:Role {roleid: "+queryParameters.addParameter("parentroleid",parentroleid, "r")+"})-[rel:CONTAINS_ROLE]->(r2:Role {roleid: "+queryParameters.addParameter("subroleid",subroleid, "r2")+"}) DELETE rel;";
		try {
			Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;
		}catch (GraphException e) { 
			log.error("addRoleToRole...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
		
	}

    /**
     * Overwrites name and description on the role with this roleid. A role that does not exist
     * matches nothing and still returns true; false means only that a GraphException was raised.
     */
    public static boolean modifyRole(GadgetLogger log, String roleid, String rolename, String roledescription) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (r:Role {roleid: "+queryParameters.addParameter("roleid",roleid, "r")+"}) "+
						   "set r.name = "+queryParameters.addParameter("name",rolename, "r")+", "+
						   "r.description = "+queryParameters.addParameter("description",roledescription, "r")+";";
		try {
			Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;
		}catch (GraphException e) { 
			log.error("modifyRole...[ERROR]: " + e);
			e.printStackTrace();
			return false;
		}
		
	}
    
    /**
     * Builds the next role id as rolemodelid + "r" + (highest numeric suffix + 1). Example: for
     * rolemodelid "rm1" with existing "rm1r7" and "rm1r12", the maximum is 12 and the result is
     * "rm1r13". The numeric MAX is needed because a string MAX would pick "rm1r7". Returns null on
     * GraphException.
     */
    public static String getNextRoleid(GadgetLogger log, String rolemodelid) {
		QueryParameters queryParameters = new QueryParameters();
		// The prefix is bound twice, once for the STARTS WITH filter and once for REPLACE;
		// toInteger on a suffix that is not numeric gives null, and MAX skips such values.
		String statement = "MATCH(s:Role) WHERE s.globaluniqueid starts with "+queryParameters.addParameter("rolemodelid", rolemodelid+"r", "rm")+""+
					" return MAX(toInteger(REPLACE(s.globaluniqueid, "+queryParameters.addParameter("rolemodelprefix", rolemodelid+"r", "rm")+", ''))) as id";

		log.debug("getNextRoleid()...rolemodelid: " + rolemodelid);
		String data = null;
		try {
			data = Roles.dacconnection.dacsystemdb().db().getString(statement,"id", queryParameters.getQueryParameters());
			// When no role carries the prefix yet, processing continues as if "001" existed, so
			// the first id handed out is "r2", not "r1".
			if(data == null || data.equals("")) {
				data = rolemodelid+"r001";
			}
			Integer idata = 0;
			try {
				log.debug("getNextRoleid()...data1: " + data);
				// String.replace removes every occurrence of the prefix, not only the leading one.
				// The database already returns just the number, in which case the replace changes
				// nothing.
				data = data.replace(rolemodelid+"r", "");
				log.debug("getNextRoleid()...data2: " + data);
				idata = Integer.parseInt(data);
			}catch (Exception e) {
			}
			
			idata++;
			log.debug("getNextRoleid()...nextroleid: " + idata);
			// No zero padding is applied to the number, so the fallback seed "001" is followed by
			// "2", "3", and so on.
			String newid = rolemodelid+"r"+idata;
			log.debug("getNextRoleid()...newid: " + newid);
			return String.valueOf(newid);
			
		} catch (GraphException e) {
			log.error("getNextRoleid()...[ERROR]: ", e);
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * Same scheme as getNextRoleid, but for RoleFolders with the letter "f". Example: the highest
     * suffix is "rm1f4", so the result is "rm1f5"; with no folders it is "rm1f2".
     */
    public static String getNextRolefolderid(GadgetLogger log, String rolemodelid) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(s:RoleFolder) WHERE s.globaluniqueid starts with "+queryParameters.addParameter("rolemodelid", rolemodelid+"f", "rm")+""+
					" return MAX(toInteger(REPLACE(s.globaluniqueid, "+queryParameters.addParameter("rolemodelprefix", rolemodelid+"f", "rm")+", ''))) as id";

		log.debug("getNextRolefolderid()...rolemodelid: " + rolemodelid);
		String data = null;
		try {
			data = Roles.dacconnection.dacsystemdb().db().getString(statement,"id", queryParameters.getQueryParameters());
			// The seed "f001" means the first folder id produced is prefix + "f2".
			if(data == null || data.equals("")) {
				data = rolemodelid+"f001";
			}
			Integer idata = 0;
			try {
				log.debug("getNextRolefolderid()...data1: " + data);
				data = data.replace(rolemodelid+"f", "");
				log.debug("getNextRolefolderid()...data2: " + data);
				idata = Integer.parseInt(data);
			}catch (Exception e) {
			}
			
			idata++;
			log.debug("getNextRolefolderid()...nextrolefolderid: " + idata);
			String newid = rolemodelid+"f"+idata;
			log.debug("getNextRolefolderid()...newid: " + newid);
			return String.valueOf(newid);
			
		} catch (GraphException e) {
			log.error("getNextRolefolderid()...[ERROR]: ", e);
			e.printStackTrace();
			return null;
		}
	}
    
    public static XML getRoleModels(GadgetLogger log) {
		log.info("getRoleModels... Datahelper()... running");
		String statement = "MATCH (n:Application {systemtypeid:'roles'}) RETURN n.systemid as systemid, n.name as name, n.description as description, n.status as status, n.systemtypeid as systemtypeid, n.provisioningenabled as provisioningenabled";
		try {
			XML rolemodels = Roles.dacconnection.dacsystemdb().db().getXML(statement,"rolemodels","rolemodel");
			return rolemodels;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Returns rows describing how a person reaches a permission: directly through an Account owned
     * by an Application, and/or through role chains. Only chains whose every role is owned by the
     * given role model are kept. The paths are joined with "#next#".
     */
    public static XML getPersonPermissionRelationDetails(GadgetLogger log, String rolemodelid, String globaluniqueidperson, String globaluniqueidpermission) {
		log.info("getPersonPermissionRelationDetails... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		// Both addParameter calls use the name "systemid" with different values; whether the
		// second overrides the first depends on QueryParameters, so change these names together.
		String statement = "MATCH (p:Person {globaluniqueid:"+queryParameters.addParameter("systemid",globaluniqueidperson, "p")+"}) \r\n" + 
				" MATCH (so:SecurityObject {globaluniqueid:"+queryParameters.addParameter("systemid",globaluniqueidpermission, "so")+"}) \r\n" + 
				" OPTIONAL MATCH (p)-[:HAS_SECURITYPRINCIPAL]->(acc:Account)-[:HAS_PERMISSION]->(so)<-[:OWNS_SECURITYOBJECT]-(s:Application) \r\n" + 
				" OPTIONAL MATCH path=(p)-[:HAS_ROLE|CONTAINS_ROLE*1..]->(role:Role)-[:CONTAINS_PERMISSION]->(so) \r\n" + 
				" WITH p, so, acc, s, path, [n IN nodes(path) WHERE n:Role] AS roles \r\n" + 
				" OPTIONAL MATCH (app:Application {systemid:"+queryParameters.addParameter("rolemodelid",rolemodelid, "app")+"}) \r\n" + 
				" WITH p, so, acc, s, path, roles, app \r\n" + 
				" WHERE path IS NULL OR ALL(r IN roles WHERE (app)-[:OWNS_ROLE]->(r)) \r\n" + 
				" WITH p, so, acc, s, app, \r\n" + 
				"      CASE  \r\n" + 
				"        WHEN path IS NOT NULL  \r\n" +
				"        THEN \t\treduce(txt = '', n IN [x IN tail(nodes(path)) WHERE NOT x:Person] | \r\n" + 
				"\t              CASE WHEN txt = '' \r\n" + 
				"\t                   THEN coalesce(n.name, head(labels(n))) \r\n" + 
				"\t                   ELSE txt + '->' + coalesce(n.name, head(labels(n))) \r\n" + 
				"\t              END)" + 
				"        ELSE null \r\n" + 
				"      END AS pathString \r\n" + 
				"   RETURN  \r\n" + 
				"  p.surname AS surname, \r\n" + 
				"   p.givenname AS givenname, \r\n" + 
				"   so.name AS permissionname, \r\n" + 
				"   acc.name AS accountname, \r\n" + 
				"   acc.status AS accountstatus, \r\n" + 
				"   s.name AS systemname, \r\n" + 
				"   app.name AS rolemodel, \r\n" + 
				"  apoc.text.join([x IN collect(pathString) WHERE x IS NOT NULL], '#next#') AS allPaths ";
		try {
			log.debug("getPersonPermissionRelationDetails... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));
			XML persons = Roles.dacconnection.dacsystemdb().db().getXML(statement,"persons","person",queryParameters.getQueryParameters());
			return persons;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * The role names of the given model that contain the permission are joined by "#next#"; the
     * result is an empty string when no role contains it.
     */
    public static XML getPermissionDetailsForRoleSlider(GadgetLogger log, String rolemodelid, String globaluniqueid) {
		log.info("getPermissionDetailsForRoleSlider... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "match(s:SecurityObject {globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "s")+"})\r\n" + 
				"match(app:Application)-[:OWNS_SECURITYOBJECT]->(s) \r\n" + 
				"optional match(a:Application{systemid:"+queryParameters.addParameter("rolemodelid", rolemodelid, "a")+"})-[:OWNS_ROLE]->(r:Role)-[:CONTAINS_PERMISSION]->(s)\r\n" + 
				"return s.name as permissionname, s.description as permissiondescription, app.name as systemname, apoc.text.join(collect(r.name), '#next#') as rolenames ";
		try {
			log.debug("getPermissionDetailsForRoleSlider... Datahelper()... statement: " + queryParameters.replacePlaceholderParameter(statement));
			XML persons = Roles.dacconnection.dacsystemdb().db().getXML(statement,"permissions","permission",queryParameters.getQueryParameters());
			return persons;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Returns only top-level folders of the model, meaning those that no other RoleFolder
     * includes. The counts are taken over both optional matches together, so they can multiply
     * each other when a folder has subfolders and roles at the same time.
     */
    public static XML getRoleFoldersForRoleModel(GadgetLogger log, String systemid) {
		log.info("getRoleFoldersForRoleModel... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:Application {systemid:"+queryParameters.addParameter("systemid", systemid, "n")+"})-[:OWNS_ROLEFOLDER]-(r:RoleFolder) \r\n" + 
				"where not exists((r)<-[:INCLUDES_ROLEFOLDER]-(:RoleFolder)) \r\n" + 
				"OPTIONAL MATCH(r)-[:INCLUDES_ROLEFOLDER]->(rf:RoleFolder)\r\n" + 
				"OPTIONAL MATCH(r)-[:INCLUDES_ROLE]->(ro:Role)\r\n" + 
				"return r.name as name, r.description as description, r.rolefolderid as rolefolderid, r.globaluniqueid as globaluniqueid, count(rf) as rolefoldersubcount, count(ro) as rolesubcount";
		try {
			XML rolemodels = Roles.dacconnection.dacsystemdb().db().getXML(statement,"rolemodels","rolemodel",queryParameters.getQueryParameters());
			return rolemodels;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * Returns the model's roles that neither a parent role nor a folder holds. Each count is
     * aggregated before the next OPTIONAL MATCH so that the counts do not multiply.
     */
    public static XML getRolesWithoutRelation(GadgetLogger log, String systemid) {
		log.info("getRolesWithoutRelation... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:Application {systemid:"+queryParameters.addParameter("systemid", systemid, "n")+"})-[:OWNS_ROLE]-(r:Role) \r\n" + 
				"WHERE \r\n" + 
				"NOT EXISTS((r)<-[:CONTAINS_ROLE]-(:Role)) \r\n" + 
				"AND\r\n" + 
				"NOT EXISTS((r)<-[:INCLUDES_ROLE]-(:RoleFolder))\r\n" + 
				"with r \r\n" + 
				"OPTIONAL MATCH(r)-[:CONTAINS_ROLE]->(ro:Role) \r\n" + 
				" with r, count(ro) as rolesubcount \r\n" + 
				" OPTIONAL MATCH(r)<-[:HAS_ROLE]-(p:Person) \r\n" + 
				" with r, rolesubcount, count(p) as personcount \r\n" + 
				" OPTIONAL MATCH(r)-[:CONTAINS_PERMISSION]->(s:SecurityObject) \r\n" + 
				"with r, rolesubcount, personcount, count(s) as permissioncount  \r\n" + 
				"return r.name as name, r.description as description, r.type as type, r.status as status, r.roleid as roleid, r.automatic_assignment_rule as automatic_assignment_rule, r.uniqueid as uniqueid, r.globaluniqueid as globaluniqueid, rolesubcount, personcount, permissioncount ";
		try {
			XML rolemodels = Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles","role",queryParameters.getQueryParameters());
			return rolemodels;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * The parent folder and the role model are optional, so their fields can be null. A folder
     * with several parents returns one row per parent.
     */
    public static XML getRoleFolder(GadgetLogger log, String globaluniqueid) {
		log.info("getRoleFolder... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:RoleFolder{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"}) \r\n" + 
				"OPTIONAL MATCH(rfsub:RoleFolder)<-[:INCLUDES_ROLEFOLDER]-(n)\r\n" + 
				"with n, count(rfsub) as rolefoldersubcount \r\n" + 
				"OPTIONAL MATCH(r:Role)<-[:INCLUDES_ROLE]-(n)\r\n" + 
				"with n, rolefoldersubcount, count(r) as subrolecount \r\n" + 
				"OPTIONAL MATCH(rfp:RoleFolder)-[:INCLUDES_ROLEFOLDER]->(n)\r\n" + 
				"with n, rolefoldersubcount, subrolecount, rfp \r\n" + 
				"OPTIONAL MATCH(rm:Application)-[:OWNS_ROLEFOLDER]->(n)\r\n" + 
				"RETURN n.globaluniqueid as globaluniqueid, n.rolefolderid as rolefolderid, n.name as name, n.code as code, n.description as description, rfp.name as parentfoldername, rfp.globaluniqueid as parentfolderid, rm.name as rolemodel,  rolefoldersubcount, subrolecount";
		try {
			XML rolefolders = Roles.dacconnection.dacsystemdb().db().getXML(statement,"rolefolders","rolefolder",queryParameters.getQueryParameters());
			return rolefolders;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * Returns the direct children of the folder (folders or roles, over any outgoing
     * relationship), with counts taken in stages. objecttype is 'Folder' when rolefolderid is set,
     * and rows are ordered with folders first, then by name.
     */
    public static XML getRoleFoldersSubTree(GadgetLogger log, String globaluniqueid) {
		log.info("getRoleFoldersSubTree... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:RoleFolder {globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[]->(r:RoleFolder|Role) \r\n" + 
				"with r \r\n" + 
				"\t\tOPTIONAL MATCH(r)-[:INCLUDES_ROLEFOLDER]->(rf:RoleFolder) \r\n" + 
				"\t\twith r, count(rf) as rolefoldersubcount \r\n" + 
				"\t\tOPTIONAL MATCH(r)-[:INCLUDES_ROLE|CONTAINS_ROLE]->(ro:Role) \r\n" + 
				"\t\twith r, rolefoldersubcount, count(ro) as rolesubcount \r\n" + 
				"\t\tOPTIONAL MATCH(r)<-[:HAS_ROLE]-(p:Person) \r\n" + 
				"\t\twith r, rolefoldersubcount, rolesubcount, count(p) as personcount \r\n" +
				"\t\tOPTIONAL MATCH(r)<-[:IS_ROLERESPONSIBLE]-(p2:Person) \r\n" + 
				"\t\twith r, rolefoldersubcount, rolesubcount, personcount, count(p2) as responsiblecount \r\n" + 
				"\t\tOPTIONAL MATCH(r)<-[:HAS_ROLE]-(p3:Identity) \r\n" + 
				"\t\twith r, rolefoldersubcount, rolesubcount, personcount, responsiblecount, count(p3) as identitycount \r\n" + 
				"\t\tOPTIONAL MATCH(r)-[:CONTAINS_PERMISSION]->(s:SecurityObject) \r\n" + 
				"\t\twith r, rolefoldersubcount, rolesubcount, personcount, responsiblecount, identitycount, count(s) as permissioncount \r\n" + 
				"\t\tOPTIONAL MATCH(r)-[:HAS_ROLEREQUEST]->(rr:RoleRequest {action:'add'})<-[:HAS_ROLEREQUEST]-(:Person) \r\n" + 
				"\t\treturn r.name as name, r.description as description, r.type as type, r.status as status, r.roleid as roleid, r.rolefolderid as rolefolderid, r.uniqueid as uniqueid, r.globaluniqueid as globaluniqueid, \r\n" + 
				"\t\trolefoldersubcount, rolesubcount, personcount, responsiblecount, identitycount, permissioncount, CASE WHEN r.rolefolderid IS NOT NULL AND r.rolefolderid <> '' THEN 'Folder' ELSE 'Role' END AS objecttype, count(rr) as personaddrequestcount \r\n" + 
				"\t\t  order by objecttype, r.name";
		try {
			log.debug("...statement (): " + statement);
			XML roles = Roles.dacconnection.dacsystemdb().db().getXML(statement,"objects","object",queryParameters.getQueryParameters());
			return roles;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * Lists the distinct property keys found on any Person, sorted, leaving out the internal keys
     * named in the query, for use in filters. This scans every Person node.
     */
    public static List getPersonPropertiesForFilter(GadgetLogger log) {
		log.info("getPersonPropertiesForFilter... Datahelper()... running");
		String statement = "MATCH (p:Person)\r\n" + 
				"UNWIND keys(p) AS key\r\n" + 
				"WITH DISTINCT key\r\n" + 
				"WHERE key <> 'actioninitiatorobjecttype' and key <> 'actioninitiatoruniqueid' and key <> 'actioninitiatoruniqueidpropertyname'  and key <> 'collectionid' and key <> 'givennamelow' and key <> 'runtimeid' and key <> 'surnamelow' and key <> 'uniqueid' \r\n" + 
				"RETURN key order by key";
		try {
			List<String> properties = Roles.dacconnection.dacsystemdb().db().getList(statement, "key");
			return properties;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * Returns the roles directly reached by any outgoing relationship of the given role, together
     * with their sub-role, person and permission counts.
     */
    public static XML getRolesSubTree(GadgetLogger log, String globaluniqueid) {
		log.info("getRolesSubTree... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:Role {globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[]->(r:Role) \r\n" + 
				"with r \r\n" + 
				"OPTIONAL MATCH(r)-[:CONTAINS_ROLE]->(ro:Role) \r\n" + 
				"with r, count(ro) as rolesubcount \r\n" + 
				"OPTIONAL MATCH(r)<-[:HAS_ROLE]-(p:Person) \r\n" + 
				"with r, rolesubcount, count(p) as personcount \r\n" + 
				"OPTIONAL MATCH(r)-[:CONTAINS_PERMISSION]->(s:SecurityObject) \r\n" + 
				"with r, rolesubcount, personcount, count(s) as permissioncount  \r\n" + 
				"return r.name as name, r.description as description, r.type as type, r.status as status, r.roleid as roleid, r.automatic_assignment_rule as automatic_assignment_rule, r.uniqueid as uniqueid, r.globaluniqueid as globaluniqueid,\r\n" + 
				" rolesubcount, personcount, permissioncount";
		try {
			log.debug("...getRolesSubTree(): " + statement);
			XML roles = Roles.dacconnection.dacsystemdb().db().getXML(statement,"objects","object",queryParameters.getQueryParameters());
			return roles;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
    
    public static XML getRoleModel(GadgetLogger log, String systemid) {
		log.info("getRoleModel... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:Application {systemid: "+queryParameters.addParameter("systemid",systemid, "n")+"}) RETURN n.systemid as systemid, n.name as name, n.description as description, n.provisioningenabled as provisioningenabled, n.systemtypeid as systemtypeid, n.status as status";
		try {
			XML rolemodels = Roles.dacconnection.dacsystemdb().db().getXML(statement,"rolemodels","rolemodel",queryParameters.getQueryParameters());
			return rolemodels;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}

    /**
     * This method matches a RoleModel label by rolemodelid, whereas the other methods here use
     * Application by systemid. It returns the model's roles that have no parent role.
     */
    public static XML getRoleModelRootRoles(GadgetLogger log, String rolemodelid) {
		log.info("getRoleModelRootRoles... Datahelper()... running");
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH (n:RoleModel {rolemodelid: "+queryParameters.addParameter("rolemodelid",rolemodelid, "n")+"})-[:OWNS_ROLE]->(r:Role) \r\n" + 
				"where not (r)<-[:CONTAINS_ROLE]-(:Role) \r\n" +
				"return r.name as name, r.roleid as roleid, r.automatic_assignment_rule as automatic_assignment_rule, r.uniqueid as uniqueid";
		try {
			XML roles = Roles.dacconnection.dacsystemdb().db().getXML(statement,"roles","role",queryParameters.getQueryParameters());
			return roles;
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}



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
            return false;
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
            String pRule = queryParameters.addParameter("rule" + index, java.util.Objects.toString(srBusinessRole.getGeneratedRule(), ""), "r");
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
            return false;
        }

        return true;
    }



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
            return false;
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



	public static XML filterApproverTasks(GadgetLogger log, String approverglobaluniqueid, String name, String department, String type, String status, String runtime, String sortfield, String sortdirection, int pagesize, int page, String showall) {
		log.debug("filterApproverTasks...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		
		String sortstring = "";
		
		// only a plain sort direction and a plain field name may go into the ORDER BY clause
		String direction = "DESC".equalsIgnoreCase(sortdirection) ? "DESC" : ("ASC".equalsIgnoreCase(sortdirection) ? "ASC" : "");
		
		// Sorting by name uses lowercase "surname, givenname", so "Zoe Adams" sorts as "adams,
		// zoe" ahead of "bob baker".
		if (sortfield != null && sortfield.equals("name")) {
			sortstring = "toLower(person.surname + ', ' + person.givenname) " + direction;
		}else if(sortfield != null && !sortfield.isEmpty() && !sortfield.equals("standard")){
			// Department sorting joins the five orgunit levels with " -> " and strips the " ->
			// null" pieces left by missing levels, so a person with only o1 and o2 sorts as "A ->
			// B".
			if(sortfield.equalsIgnoreCase("department"))
				sortstring = "replace(apoc.text.join([o1.name, o2.name, o3.name, o4.name, o5.name],\" -> \"), \" -> null\", \"\")"+ direction;
			else if(sortfield.matches("[A-Za-z0-9_.]+"))
				sortstring = sortfield +" "+direction;
			else
				sortstring = "oldestruntimeduration DESC";
		}else {
			sortstring = "oldestruntimeduration DESC";
		}
		
		String whereStatement = "";
		if(name != null && !name.isEmpty()){
			// The first active filter opens the WHERE and every later one is joined with AND, so
			// the order of these blocks does not change the meaning.
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += "tolower(person.givenname + ' ' + person.surname) CONTAINS " + queryParameters.addParameter("name", name, "person");
		}
		if(department != null && !department.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += "(( " +
					"o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", department, "o1") + " ) or " +
	                "( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", department, "o2") + " ) or " +
	                "( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", department, "o3") + " ) or " +
	                "( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", department, "o4") + " ) or " +
	                "( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", department, "o5") + " ) or " +
	                "( c.namelow CONTAINS " + queryParameters.addParameter("companynamelow", department, "c") + " )) ";
		}
		if(type != null && !type.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.type = " + queryParameters.addParameter("type", type, "person") + " \r\n";
		}
		if(status != null && !status.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.status = " + queryParameters.addParameter("status", status, "person") + " \r\n";
		}
		if(runtime != null && !runtime.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			
			
			// "critical" means seven or more days open and "upcoming" means exactly one day; any
			// other value is read as a maximum day count, converted by toInteger in the query.
			if(runtime.equals("critical"))
				whereStatement += " (runtimeduration >= 7) \r\n";
			else if(runtime.equals("upcoming"))
				whereStatement += " (runtimeduration = 1) \r\n";
			else
				whereStatement += " (runtimeduration <= toInteger(" + queryParameters.addParameter("runtime", runtime, "rr") + ")) \r\n";
		}
		
		try {
			
			// The first ORDER BY sorts each person's requests by age, oldest first, before the
			// collect, so head(sortedRequests) is the oldest request and its age becomes
			// oldestruntimeduration.
			String statementfilter = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person)\r\n"+
					"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
					"optional match(rr)<-[:HAS_ROLEREQUEST]-(role:Role)\r\n"+
					"WITH rr, person, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration, collect(DISTINCT role.name) AS rolenames\r\n" + 
					"optional match(person)-[:EMPLOYED_BY]->(c:Company)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"WITH rr, person, rolenames, runtime, runtimeduration, c, o1, o2, o3, o4, o5\r\n"+
					whereStatement + 
					"\r\nORDER BY person, runtimeduration DESC\r\n" +
			"WITH person, c, o1, o2, o3, o4, o5,\r\n" + 
					"     collect( DISTINCT {\r\n" + 
					"         runtime: runtime,\r\n" + 
					"         runtimeduration: runtimeduration,\r\n" + 
					"         rr: rr,\r\n" + 
					"         roles: rolenames\r\n" + 
					"     }) AS sortedRequests\r\n" + 
					"WITH person, c, o1, o2, o3, o4, o5,\r\n" + 
					"     head(sortedRequests) AS nextRequest,\r\n" + 
					"     size(sortedRequests) AS totalrrcount,\r\n" + 
					"     sortedRequests\r\n" + 
					"UNWIND sortedRequests AS r\r\n" + 
					"UNWIND r.roles AS roleName\r\n" + 
					"WITH person, c, o1, o2, o3, o4, o5,\r\n" + 
					"     nextRequest,\r\n" + 
					"     totalrrcount,\r\n" + 
					"     collect(DISTINCT roleName) AS rolename\r\n" + 
					"RETURN DISTINCT\r\n" + 
					"     person.globaluniqueid AS globaluniqueid,\r\n" + 
					"     person.surname AS surname,\r\n" + 
					"     person.givenname AS givenname,\r\n" + 
					"     person.type AS type,\r\n" + 
					"     person.status AS status,\r\n" + 
					"     rolename,\r\n" +
					"     c.name as company, \r\n" + 
					"     o1.name as department1, \r\n" + 
					"     o2.name as department2, \r\n" + 
					"     o3.name as department3, \r\n" + 
					"     o4.name as department4, \r\n" + 
					"     o5.name as department5, \r\n" + 
					"     nextRequest.runtime AS oldestruntime,\r\n" + 
					"     nextRequest.runtimeduration AS oldestruntimeduration,\r\n" + 
					"     totalrrcount\r\n" + 
					"ORDER BY "+sortstring;
			
			// Unless showall is "true" in any case, the LIMIT 10 is appended after the final ORDER
			// BY, so only the first ten sorted rows come back.
			if(showall == null || !showall.equalsIgnoreCase("true"))
				statementfilter = statementfilter + " limit 10";
					
			log.debug("filterApproverTasks...[statement]: " + statementfilter);
			
			// Page 0 runs the query with bound parameters; any other page passes the statement
			// with parameters inlined to Paging, which then applies pagesize and page.
			if(page == 0)
				return Roles.dacconnection.dacsystemdb().db().getXML(statementfilter, "roletasks", "roletask", queryParameters.getQueryParameters());  
			else {
				Paging paging = new Paging(Roles.dacconnection.dacsystemdb().db());
				try {
					XML xmlPage = paging.getXML(queryParameters.replacePlaceholderParameter(statementfilter), "roletasks", "roletask", pagesize, page);
					return xmlPage;
				} catch (GraphException e) {
					e.printStackTrace();
				}
			}
		}  
		catch(GraphException e) {
			 e.printStackTrace();
			 log.error("filterApproverTasks...[ERROR]: " + e);
		}
		
		// Null comes back when the query throws, including a failure while paging.
		return null;
	}
	
	/**
	 * This counts distinct persons who have at least one request still waiting for this approver's
	 * approval, with no filters applied.
	 */
	public static XML filterApproverTasksCount(GadgetLogger log, String approverglobaluniqueid) {
		log.debug("filterApproverTasksCount...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		
		try {
			String statementfilter = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person)\r\n"+
					"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
					"RETURN count(DISTINCT person) AS taskcount";
					
			log.debug("filterApproverTasksCount...[statement]: " + statementfilter);
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statementfilter, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();  

		}
		catch(GraphException e) {
			 e.printStackTrace();
			 log.error("filterApproverTasksCount...[ERROR]: " + e);
		}
		
		
		return null;
	}
	
	/**
	 * The department, type and status filters are passed as empty strings, which turns them off.
	 */
	public static XML filterApproverTasksCount(GadgetLogger log, String approverglobaluniqueid, String name, String runtime) {
		return filterApproverTasksCount(log, approverglobaluniqueid, name, "", "", "", runtime);
	}
	
	/**
	 * The filters are built the same way as in filterApproverTasks, so a list and its count agree
	 * only while the two WHERE builders stay the same.
	 */
	public static XML filterApproverTasksCount(GadgetLogger log, String approverglobaluniqueid, String name, String department, String type, String status, String runtime) {
		log.debug("filterApproverTasksCount...[Datahelper]...running");
		QueryParameters queryParameters = new QueryParameters();
		String whereStatement = "";
		if(name != null && !name.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += "tolower(person.givenname + ' ' + person.surname) CONTAINS " + queryParameters.addParameter("name", name, "person");
		}
		if(department != null && !department.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += "(( " +
					"o1.namelow CONTAINS " + queryParameters.addParameter("orgunit1namelow", department, "o1") + " ) or " +
	                "( o2.namelow CONTAINS " + queryParameters.addParameter("orgunit2namelow", department, "o2") + " ) or " +
	                "( o3.namelow CONTAINS " + queryParameters.addParameter("orgunit3namelow", department, "o3") + " ) or " +
	                "( o4.namelow CONTAINS " + queryParameters.addParameter("orgunit4namelow", department, "o4") + " ) or " +
	                "( o5.namelow CONTAINS " + queryParameters.addParameter("orgunit5namelow", department, "o5") + " ) or " +
	                "( c.namelow CONTAINS " + queryParameters.addParameter("companynamelow", department, "c") + " )) ";
		}
		if(type != null && !type.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.type = " + queryParameters.addParameter("type", type, "person") + " \r\n";
		}
		if(status != null && !status.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			whereStatement += " person.status = " + queryParameters.addParameter("status", status, "person") + " \r\n";
		}
		if(runtime != null && !runtime.isEmpty()){
			whereStatement += whereStatement.equals("") ? "WHERE ":" AND ";
			
			
			if(runtime.equals("critical"))
				whereStatement += " (runtimeduration >= 7) \r\n";
			else if(runtime.equals("upcoming"))
				whereStatement += " (runtimeduration = 1) \r\n";
			else
				whereStatement += " (runtimeduration <= toInteger(" + queryParameters.addParameter("runtime", runtime, "rr") + ")) \r\n";
		}
		
		try {
			String statementfilter = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person)\r\n"+
					"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
					"WITH rr, person, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n" +
					"optional match(person)-[:EMPLOYED_BY]->(c:Company)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)\r\n"+
					"optional match(person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)\r\n"+
					"WITH rr, person, runtime, runtimeduration, c, o1, o2, o3, o4, o5\r\n"+
					whereStatement + "\r\n"+
					"RETURN count(DISTINCT person) AS taskcountfilter";
			
			log.debug("filterApproverTasksCount...[statement]: " + statementfilter);
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statementfilter, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();  

		}
		catch(GraphException e) {
			 e.printStackTrace();
			 log.error("filterApproverTasksCount...[ERROR]: " + e);
		}
		
		
		return null;
	}
	
	/**
	 * The role-name, application-name and runtime filters apply to the open requests between one
	 * approver and one person. Rows are ordered with the oldest request first.
	 */
	public static XML filterTasksForPerson(GadgetLogger log, String approverglobaluniqueid, String globaluniqueid, String name, String rolemodelname, String runtime) {
		QueryParameters queryParameters = new QueryParameters();
		String where_filter = "";
		if(name != null && !name.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(tolower(r.name) CONTAINS "+queryParameters.addParameter("name", name, "r")+") \r\n";
		}
		if(rolemodelname != null && !rolemodelname.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(tolower(rm.name) CONTAINS "+queryParameters.addParameter("rolemodelname", rolemodelname, "rm")+") \r\n";
		}
		if(runtime != null && !runtime.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(runtimeduration <= toInteger("+queryParameters.addParameter("runtime", runtime, "rr")+")) \r\n";
		}
		
		
		// Both globaluniqueid parameters share the name "globaluniqueid" and differ only by the
		// third argument, so QueryParameters has to tell them apart by it.
		String statement = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "person")+"})\r\n" +
						"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						"MATCH(rr)<-[:HAS_ROLEREQUEST]-(r:Role)<-[:OWNS_ROLE]-(rm:Application) \r\n"+
						"WITH rr, r, rm, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration \r\n"+
						where_filter +
						"RETURN DISTINCT r.globaluniqueid as roleid, r.name as rolename, r.description as description, rm.name as rolemodelname, rm.systemid as rolemodelid, runtime, runtimeduration, rr.rolerequestid as rolerequestid \r\n"+
						"ORDER BY runtimeduration DESC";
		
		// The log shows the statement with its values inlined.
		log.debug("filterTasksForPerson()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		
		XML xml = null;
		
		
		try {
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roletasks", "roletask", queryParameters.getQueryParameters());
			
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		// Returns null when the query throws.
		return xml;
	}
	
	/**
	 * This counts distinct open role requests for the pair, not roles or persons.
	 */
	public static XML filterTasksForPersonCount(GadgetLogger log, String approverglobaluniqueid, String globaluniqueid) {
		QueryParameters queryParameters = new QueryParameters();
		String statement = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "person")+"})\r\n" +
						"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						"RETURN DISTINCT count(DISTINCT rr) as taskcount";
		log.debug("filterTasksForPersonCount()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		
		XML xml = null;
		
		
		try {
			
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();
			
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * It uses the same filters as filterTasksForPerson and counts distinct requests that pass
	 * them.
	 */
	public static XML filterTasksForPersonCount(GadgetLogger log, String approverglobaluniqueid, String globaluniqueid, String name, String rolemodelname, String runtime) {
		QueryParameters queryParameters = new QueryParameters();
		String where_filter = "";
		if(name != null && !name.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE ":" AND ";
			where_filter += "(tolower(r.name) CONTAINS "+queryParameters.addParameter("name", name, "r")+") \r\n";
		}
		if(rolemodelname != null && !rolemodelname.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE ":" AND ";
			where_filter += "(tolower(rm.name) CONTAINS "+queryParameters.addParameter("rolemodelname", rolemodelname, "rm")+") \r\n";
		}
		if(runtime != null && !runtime.isEmpty()) {
			where_filter += where_filter.equals("") ? "WHERE " : " AND ";
			where_filter += "(runtimeduration <= toInteger("+queryParameters.addParameter("runtime", runtime, "rr")+")) \r\n";
		}
		
		
		String statement = "MATCH(approver:Person{globaluniqueid:" +  queryParameters.addParameter("globaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(person:Person{globaluniqueid:"+queryParameters.addParameter("globaluniqueid", globaluniqueid, "person")+"})\r\n" +
						"WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						"MATCH(rr)<-[:HAS_ROLEREQUEST]-(r:Role)<-[:OWNS_ROLE]-(rm:Application) \r\n"+
						"WITH rr, r, rm, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration \r\n"+
						where_filter +
						"RETURN DISTINCT count(DISTINCT rr) as taskcountfilter";
		log.debug("filterTasksForPersonCount()...statement: " + queryParameters.replacePlaceholderParameter(statement));
		
		XML xml = null;
		
		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(statement, "roletaskcounts", "roletaskcount", queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		return xml;
	}
	
	/**
	 * The ids are written straight into a Cypher list literal, not passed as parameters. A null id
	 * becomes the text "null".
	 */
	public static XML getOpenRoleTasksByPerson(String approverglobaluniqueid, String[] objectids) {
		QueryParameters queryParameters = new QueryParameters();
		String objectsarray = "[";
		
		Boolean first = true;
		for(String id : objectids) {
			// escape the id so it stays inside its quoted Cypher string literal
			String escapedId = String.valueOf(id).replace("\\", "\\\\").replace("'", "\\'");
			if(first) {
				objectsarray += "'" + escapedId + "'";
				first = false;
			}else {
				objectsarray += ",'" + escapedId + "'";
			}
		}
		// An empty array gives "[]", so no person matches and the result has no objects.
		objectsarray += "]";
		
		// Without an approver id, any approver counts, and the OPTIONAL MATCH keeps requests that
		// have no approver at all. With an id, only that approver's requests remain.
		String approverFilter = "OPTIONAL MATCH (approver:Person)-[r_mine:IS_APPROVER]->(rr)\r\n";
		
		if(approverglobaluniqueid != null && !approverglobaluniqueid.isEmpty())
			approverFilter = "MATCH (approver:Person{globaluniqueid: "+queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver")+"})-[r_mine:IS_APPROVER]->(rr)\r\n";

		
		// Seven or more days is counted as critical and one to six as upcoming. A request created
		// today, at zero days, is in neither count.
		String statement = "MATCH (n:Person)-[:HAS_ROLEREQUEST]->(rr:RoleRequest)\r\n" +
							"WHERE n.globaluniqueid IN " + objectsarray + " AND rr.requirements_not_fulfilled CONTAINS 'add_approval'\r\n" +
							approverFilter +
							"WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n" +
						   "WITH n, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n" +
						   "WITH n, \r\n" +
		                   "     count(rr) AS totalrr,\r\n" +
		                   "     count(CASE WHEN runtimeduration >= 7 THEN 1 END) AS criticalrr,\r\n" +
		                   "     count(CASE WHEN runtimeduration < 7 AND runtimeduration >= 1 THEN 1 END) AS upcomingrr,\r\n" +
		                   "     min(runtimeduration) AS oldestruntimeduration,\r\n" +
		                   "     collect(DISTINCT approvers) AS allApprovers \r\n" +
		                   "RETURN DISTINCT n.globaluniqueid as globaluniqueid, oldestruntimeduration, totalrr, criticalrr, upcomingrr, apoc.coll.toSet(apoc.coll.flatten(allApprovers)) AS approver \r\n" +
		                   "ORDER BY oldestruntimeduration DESC";
		        
		try {
			XML xml = Roles.dacconnection.dacsystemdb().db().getXML(statement, "objects", "object", queryParameters.getQueryParameters());
			// All returned ids are joined into one comma-separated string, for example "a,b,c",
			// and added as an allobjectids node. It stays empty when nothing matched.
			List<XML> globaluniqueids = xml.findNodesByXPath("//globaluniqueid");
			String allobjectids = "";
			for(XML p : globaluniqueids) {
				if(allobjectids.isBlank())
					allobjectids = p.getText();
				else
					allobjectids = allobjectids +","+p.getText();
			}
			xml.appendNode("allobjectids", allobjectids);
			return xml;
		} catch (GraphException e) {
			e.printStackTrace();
		}
		
		return null;
	}



	/*
	 * DataHead approver rolerequests 
	 * Gruppenanträge durch Approver 
	 * Table See All View  - HeadApprover
	 * 
	 * show role requests filtered by person
	 * Filter by string request name
	 */	
	public static XML filterRoleRequestsByPerson(String globaluniqueid, String name, String description, String runtime, String approverglobaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();

		String where_filter = "";
		// runtime is written into the query, so only whole numbers are accepted
		if (runtime!=null && !runtime.isEmpty() && runtime.trim().matches("-?\\d+")) {
			// where_filter is always empty here, so this always starts with WHERE. The check
			// leaves room for more conditions.
			where_filter += (where_filter.equals("")?"WHERE ":" AND ");
			where_filter += "(runtimeduration <= "+ runtime.trim() +") \r\n";
		}
		
		String statement ="MATCH (n:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(role:Role)<-[:OWNS_ROLE]-(app:Application) \r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND tolower(role.name) CONTAINS " + queryParameters.addParameter("name", name, "role") + "\r\n"
				+ "  AND tolower(coalesce(role.description, '')) CONTAINS " + queryParameters.addParameter("description", description, "role") + "\r\n"
				+ "MATCH (approver:Person {globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr)\r\n"
				+ "WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, role, app, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ where_filter
				+ "RETURN DISTINCT role.globaluniqueid as target_globaluniqueid,role.name as target_name,role.description as target_description,role.status as target_status,app.name as target_application, approvers, runtime, runtimeduration, rr.rolerequestid as rolerequestid \r\n"
				+ "ORDER BY runtimeduration DESC";
		
		try {
			XML xml = Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																			"rolerequests",
																			"rolerequest",
																			queryParameters.getQueryParameters());
			return xml;
			
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Counts distinct roles with open add-approval requests for this approver, with no name,
	 * description or runtime filter. Returns null on failure.
	 */
	public static XML filterRoleRequestsByPersonCount(String globaluniqueid, String approverglobaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();
		
		String statement ="MATCH (n:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(role:Role)<-[:OWNS_ROLE]-(app:Application) \r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' \r\n"
				+ "MATCH (approver:Person {globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr)\r\n"
				+ "WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, role, app, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ "RETURN count(DISTINCT role) as rrcount";
		
		try {
			// The count query yields one row, so only the first child is returned.
			return Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																			"rolerequests",
																			"rolerequest",
																			queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}		
	}	
	
	/**
	 * Same query as filterRoleRequestsByPerson, but it returns only the count of distinct roles,
	 * from the first child of the result.
	 */
	public static XML filterRoleRequestsByPersonCount(String globaluniqueid, String name, String description, String runtime, String approverglobaluniqueid) {
		
		QueryParameters queryParameters = new QueryParameters();

		String where_filter = "";
		// runtime is written into the query, so only whole numbers are accepted
		if (runtime!=null && !runtime.isEmpty() && runtime.trim().matches("-?\\d+")) {
			where_filter += (where_filter.equals("")?"WHERE ":" AND ");
			where_filter += "(runtimeduration <= "+ runtime.trim() +") \r\n";
		}
		String statement ="MATCH (n:Person{globaluniqueid:" + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n")+"})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[:HAS_ROLEREQUEST]-(role:Role)<-[:OWNS_ROLE]-(app:Application) \r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND tolower(role.name) CONTAINS " + queryParameters.addParameter("name", name, "role") + "\r\n"
				+ "  AND tolower(coalesce(role.description, '')) CONTAINS " + queryParameters.addParameter("description", description, "role") + "\r\n"
				+ "MATCH (approver:Person {globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})-[r_mine:IS_APPROVER]->(rr)\r\n"
				+ "WHERE (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, role, app, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ where_filter
				+ "RETURN count(DISTINCT role) as rrcountfilter";

		
		try {
			return Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																			"rolerequests",
																			"rolerequest",
																			queryParameters.getQueryParameters()).getFirstChild();
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}		
	}		
	
	
	
	
	/**
	 * Summarises, for one person, the role requests still waiting for this approver's add
	 * approval. Returns null if the query fails.
	 */
	public static XML getRoleRequestDetailsByPerson(String approverglobaluniqueid, String globaluniqueid) {
		

		QueryParameters queryParameters = new QueryParameters();
		
		String statement = "MATCH (n:Person {globaluniqueid: " + queryParameters.addParameter("globaluniqueid", globaluniqueid, "n") + "})-[:HAS_ROLEREQUEST]->(rr:RoleRequest)<-[r_mine:IS_APPROVER]-(approver:Person{globaluniqueid:" + queryParameters.addParameter("approverglobaluniqueid", approverglobaluniqueid, "approver") + "})\r\n"
				+ "WHERE rr.requirements_not_fulfilled CONTAINS 'add_approval' AND (r_mine.status IS NULL OR r_mine.status <> 'approved')\r\n"
				+ "WITH n, rr, collect(DISTINCT approver.globaluniqueid) AS approvers, rr.created as runtime, duration.inDays(date(rr.created), date()).days AS runtimeduration\r\n"
				+ "WITH n, \r\n"
				+ "     count(rr) AS totalrr,\r\n"
				+ "     count(CASE WHEN runtimeduration >= 7 THEN 1 END) AS criticalrr,\r\n"
				+ "     count(CASE WHEN runtimeduration < 7 AND runtimeduration >= 1 THEN 1 END) AS upcomingrr,\r\n"
				+ "     min(runtimeduration) AS oldestruntimeduration,\r\n"
				+ "     collect(DISTINCT approvers) AS allApprovers \r\n"
				+ "RETURN DISTINCT n.globaluniqueid as globaluniqueid, oldestruntimeduration, totalrr, criticalrr, upcomingrr, apoc.coll.toSet(apoc.coll.flatten(allApprovers)) AS approver \r\n"
				+ "ORDER BY oldestruntimeduration DESC";
				
		try {
			XML xml = Roles.dacconnection.dacsystemdb().db().getXML(	statement,
																		"objects",
																		"object",
																		queryParameters.getQueryParameters());
			return xml;	

			
		} catch (GraphException e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * Marks each listed role request as approved by approverid. Returns true only when every query
	 * ran without a GraphException.
	 */
	public static boolean markMultiRequestApproved(GadgetLogger log, 
			String[] rolerequestids, String approverid, String approvername, 
			String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype ) {
		
		log.debug("markMultiRequestApproved...[Datahelper]...running");
		log.info("markMultiRequestApproved...[approverid]: " + approverid);
		log.info("markMultiRequestApproved...[approvername]: " + approvername);
		
		// Each id is handled in its own query. On the first failure the method returns false, and
		// ids already handled stay marked. An empty array runs no query and returns true.
		for (String rolerequestid : rolerequestids) {
		
			// A new timestamp is taken for each request, so marks within one call can differ by
			// seconds.
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			log.info("markMultiRequestApproved...[timeStamp]: " + timeStamp);
			
	        QueryParameters queryParameters = new QueryParameters();
			
	        String statement = "MATCH (approver:Person {globaluniqueid: " + queryParameters.addParameter("approverid", approverid, "approver") + "})-[r_mine:IS_APPROVER]->(rr:RoleRequest {rolerequestid: " + queryParameters.addParameter("rolerequestid", rolerequestid, "rr") + "})<-[:HAS_ROLEREQUEST]-(role:Role)\r\n"
	        		+ "OPTIONAL MATCH (rr)<-[r_other:IS_APPROVER]-(secondapprover:Person)\r\n"
	        		+ "WHERE approver <> secondapprover\r\n"
	        		+ "WITH rr, r_mine, r_other,\r\n"
	        		+ "     role.add_approval_mode       AS mode,\r\n"
	        		+ "     coalesce(r_other.status, '') AS otherStatus\r\n"
	        		+ "SET r_mine.status = 'approved'\r\n"
	        		+ "WITH rr, mode, otherStatus\r\n"
	        		+ "WHERE mode <> 'twooftwo' OR otherStatus = 'approved'\r\n"
	        		+ " SET   rr.taskaction = 'approved', \r\n"
	        		+ "  rr.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rr") + ", \r\n"
	        		+ "  rr.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rr") + ", \r\n"
	        		+ "  rr.actioninitiatoruniqueid = " + queryParameters.addParameter("approverid", approverid, "rr") + ", \r\n"
	        		+ "  rr.actioninitiatorname = " + queryParameters.addParameter("approvername", approvername, "rr") + ", \r\n"
	        		+ "  rr.marktimestamp = " + queryParameters.addParameter("timeStamp", timeStamp, "rr");
	        
			try {
				Roles.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
				
			} catch (GraphException e) {
				log.error("markRequest...[ERROR]: " + e);
				e.printStackTrace();
				
				return false;
			}
		} 
		
		return true;
	}

}
