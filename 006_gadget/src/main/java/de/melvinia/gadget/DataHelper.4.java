package de.melvinia.gadget;

import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataHelper {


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
	
}
