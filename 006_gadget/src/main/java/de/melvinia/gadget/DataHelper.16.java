package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that run parameterised Cypher against Roles.dacconnection's system database and
 * return either a success flag, a new id, a List or an XML result; every query method returns null
 * when the database raises a GraphException.
 */
public class DataHelper {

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
}
