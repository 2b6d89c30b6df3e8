package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.Paging;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

/**
 * Static helper that builds and runs graph queries for the person matrix gadget and returns the
 * results as XML.
 */
public class DataHelper {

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
					statement = statement + "p.status = " + queryParameters.addParameter("status", status, "p");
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

}
