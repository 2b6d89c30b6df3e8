package de.melvinia.gadget;

import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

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
	
	
}
