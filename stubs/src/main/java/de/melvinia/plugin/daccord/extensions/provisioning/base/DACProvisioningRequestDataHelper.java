// Stands in for the provisioning extension's request data helper (library not in the tree): lists and reads the
// requested account / permission / security object tasks on the system database, with filters, sorting and paging.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.definitions.ProvisioningObjectType;
import de.melvinia.plugin.daccord.extensions.provisioning.definitions.ProvisioningType;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACProvisioningRequestDataHelper {

	private static final Logger log = LogManager.getLogger(DACProvisioningRequestDataHelper.class);

	static final String TASK = "(t:RequestedAccountTask OR t:RequestedPermissionTask OR t:RequestedSecurityObjectTask)";

	/** the columns of a task in the lists; the query before it binds t */
	static final String COLUMNS = "OPTIONAL MATCH (a:Application)-[:OWNS_REQUESTEDACCOUNTTASK|OWNS_REQUESTEDSECURITYOBJECTTASK|OWNS_ACCOUNT|HAS_REQUESTEDPERMISSIONTASK*1..2]->(t) "
			+ "WITH t, head(collect(a)) AS app OPTIONAL MATCH (app)-[:HAS_PROVISIONINGCONFIGURATION]->(pc:ProvisioningConfiguration) "
			+ "OPTIONAL MATCH (assignee:Person)-[:IS_ASSIGNEE]->(t) "
			+ "WITH t, app, pc, head(collect(assignee)) AS assignee "
			+ "WITH t, app, pc, assignee, [l IN labels(t) WHERE l <> 'ProvisioningRequest'][0] AS topic, "
			+ "CASE WHEN t.created IS NULL THEN null ELSE duration.inDays(datetime(t.created), datetime()).days END AS runtime ";

	static final String RETURN = "RETURN t.globaluniqueid AS globaluniqueid, topic, t.action AS action, t.status AS status, t.description AS description, "
			+ "t.displayname AS displayname, t.created AS created, runtime, app.systemid AS systemid, app.name AS application, pc.type AS provisioningtype, "
			+ "CASE WHEN assignee IS NULL THEN null ELSE assignee.surname + ', ' + assignee.givenname END AS assigneename, "
			+ "t.object_name AS accountname, t.object_givenname AS accountgivenname, t.object_surname AS accountsurname";

	/** the task list with the filters of the request and task pages */
	public static XML getProvisioningRequests(DACConnection dacconnection, String ftApplication, ProvisioningObjectType ftTopic, String ftAction,
			String ftDescription, ProvisioningType ftProvisioningType, String ftStatus, String ftAssigneeName, Integer ftRuntime, String sortfield,
			String sortdirection, String pagesize, String page) {
		return list(dacconnection, "MATCH (t) WHERE " + TASK + " ", new HashMap<String, Object>(), ftApplication, ftTopic, ftAction, ftDescription,
				ftProvisioningType, ftStatus, ftAssigneeName, ftRuntime, sortfield, sortdirection, pagesize, page);
	}

	/** the tasks for the person: on the person, the person's accounts or account tasks */
	public static XML getMyProvisioningRequests(DACConnection dacconnection, String personglobaluniqueid, String ftApplication,
			ProvisioningObjectType ftTopic, String ftAction, String ftDescription, ProvisioningType ftProvisioningType, String ftStatus,
			String ftAssigneeName, Integer ftRuntime, String sortfield, String sortdirection, String pagesize, String page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("person", personglobaluniqueid);
		return list(dacconnection, "MATCH (:Person {globaluniqueid: $person})-[:HAS_SECURITYPRINCIPAL|HAS_REQUESTEDACCOUNTTASK|HAS_REQUESTEDPERMISSIONTASK*1..2]->(t) "
				+ "WHERE " + TASK + " WITH DISTINCT t ", params, ftApplication, ftTopic, ftAction, ftDescription, ftProvisioningType, ftStatus,
				ftAssigneeName, ftRuntime, sortfield, sortdirection, pagesize, page);
	}

	static XML list(DACConnection dacconnection, String match, Map<String, Object> params, String ftApplication, ProvisioningObjectType ftTopic,
			String ftAction, String ftDescription, ProvisioningType ftProvisioningType, String ftStatus, String ftAssigneeName, Integer ftRuntime,
			String sortfield, String sortdirection, String pagesize, String page) {
		StringBuilder where = new StringBuilder("WHERE true ");
		filter(where, params, "ftApplication", ftApplication, "toLower(app.name) CONTAINS toLower($ftApplication)");
		filter(where, params, "ftTopic", ftTopic == null ? null : ftTopic.getLabel(), "topic = $ftTopic");
		filter(where, params, "ftAction", ftAction, "t.action STARTS WITH $ftAction");
		filter(where, params, "ftDescription", ftDescription, "toLower(t.description) CONTAINS toLower($ftDescription)");
		filter(where, params, "ftProvisioningType", ftProvisioningType == null ? null : ftProvisioningType.toString(), "toLower(pc.type) = $ftProvisioningType");
		filter(where, params, "ftStatus", ftStatus, "t.status = $ftStatus");
		filter(where, params, "ftAssigneeName", ftAssigneeName,
				"(toLower(assignee.surname) CONTAINS toLower($ftAssigneeName) OR toLower(assignee.givenname) CONTAINS toLower($ftAssigneeName))");
		if (ftRuntime != null) {
			params.put("ftRuntime", ftRuntime);
			where.append("AND runtime >= $ftRuntime ");
		}
		return page(dacconnection.dacsystemdb().db(), match + COLUMNS + where + RETURN, params, "provisioningrequests", "provisioningrequest", sortfield,
				sortdirection == null || sortdirection.isBlank() ? "DESC" : sortdirection, pagesize, page, "created");
	}

	static void filter(StringBuilder where, Map<String, Object> params, String name, String value, String condition) {
		if (value == null || value.isBlank()) return;
		params.put(name, value);
		where.append("AND ").append(condition).append(' ');
	}

	/**
	 * Runs the list statement sorted by a returned column (default when the field is not a plain name) and cut to
	 * the page when a page size is given; the result gets the total number of rows as "count".
	 */
	static XML page(Graph database, String statement, Map<String, Object> params, String root, String node, String sortfield, String sortdirection,
			String pagesize, String page, String defaultsort) {
		String field = sortfield != null && sortfield.matches("[A-Za-z_][A-Za-z0-9_]*") ? sortfield : defaultsort;
		String direction = "DESC".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
		try {
			long count = database.getCount(statement, params);
			String sorted = statement + " ORDER BY " + field + " " + direction;
			if (pagesize != null && pagesize.matches("\\d+") && Integer.parseInt(pagesize) > 0) {
				int size = Integer.parseInt(pagesize);
				int number = page != null && page.matches("\\d+") && Integer.parseInt(page) > 0 ? Integer.parseInt(page) : 1;
				params.put("skip", (long) (number - 1) * size);
				params.put("limit", (long) size);
				sorted += " SKIP $skip LIMIT $limit";
			}
			XML xml = database.getXML(sorted, root, node, params);
			xml.appendNode("count", String.valueOf(count));
			return xml;
		} catch (Exception e) {
			log.error("page()...[ERROR]: " + e.getMessage());
			return new XML(root);
		}
	}

	/** true while the task exists in the system database (a finished task is deleted) */
	public static Boolean isProvisioningRequestRunning(DACConnection dacconnection, String globaluniqueid) {
		try {
			return dacconnection.dacsystemdb().db().getCount("MATCH (t {globaluniqueid: $guid}) WHERE " + TASK + " RETURN t",
					Map.of("guid", globaluniqueid == null ? "" : globaluniqueid)) > 0;
		} catch (Exception e) {
			log.error("isProvisioningRequestRunning()...[ERROR]: " + e.getMessage());
			return false;
		}
	}

	/** the task with its columns and all its properties */
	public static XML getProvisioningRequest(DACConnection dacconnection, String globaluniqueid) {
		try {
			return dacconnection.dacsystemdb().db().getXML("MATCH (t {globaluniqueid: $guid}) WHERE " + TASK + " " + COLUMNS + RETURN + ", t AS properties",
					"provisioningrequests", "provisioningrequest", Map.of("guid", globaluniqueid));
		} catch (Exception e) {
			log.error("getProvisioningRequest()...[ERROR]: " + e.getMessage());
			return new XML("provisioningrequests");
		}
	}
}
