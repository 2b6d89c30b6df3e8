// Stands in for the provisioning extension's task data helper (library not in the tree): the provisioning tasks
// assigned to a person (IS_ASSIGNEE) and the account data of the task lightbox, on the system database.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.definitions.ProvisioningObjectType;
import de.melvinia.plugin.daccord.extensions.provisioning.definitions.ProvisioningType;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACProvisioningTaskDataHelper {

	private static final Logger log = LogManager.getLogger(DACProvisioningTaskDataHelper.class);

	private static final String ASSIGNED = "MATCH (:Person {globaluniqueid: $person})-[:IS_ASSIGNEE]->(t) WHERE " + DACProvisioningRequestDataHelper.TASK + " ";

	public static XML getMyProvisioningTasks(DACConnection dacconnection, String personglobaluniqueid, String ftApplication, ProvisioningObjectType ftTopic,
			String ftAction, String ftDescription, ProvisioningType ftProvisioningType, String ftStatus, String ftAssigneeName, Integer ftRuntime,
			String sortfield, String sortdirection, String pagesize, String page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("person", personglobaluniqueid);
		return DACProvisioningRequestDataHelper.list(dacconnection, ASSIGNED, params, ftApplication, ftTopic, ftAction, ftDescription, ftProvisioningType,
				ftStatus, ftAssigneeName, ftRuntime, sortfield, sortdirection, pagesize, page);
	}

	/** the account tasks assigned to the person, filtered by the account's names */
	public static XML getMyProvisioningTasksForAccounts(DACConnection dacconnection, String personglobaluniqueid, String ftApplication, String ftAction,
			String ftStatus, String ftAccountGivenname, String ftAccountSurname, String ftAccountName, Integer ftRuntime, String sortfield,
			String sortdirection, String pagesize, String page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("person", personglobaluniqueid);
		StringBuilder where = new StringBuilder("MATCH (:Person {globaluniqueid: $person})-[:IS_ASSIGNEE]->(t:RequestedAccountTask) WHERE true ");
		DACProvisioningRequestDataHelper.filter(where, params, "ftAccountGivenname", ftAccountGivenname, "toLower(t.object_givenname) CONTAINS toLower($ftAccountGivenname)");
		DACProvisioningRequestDataHelper.filter(where, params, "ftAccountSurname", ftAccountSurname, "toLower(t.object_surname) CONTAINS toLower($ftAccountSurname)");
		DACProvisioningRequestDataHelper.filter(where, params, "ftAccountName", ftAccountName, "toLower(t.object_name) CONTAINS toLower($ftAccountName)");
		return DACProvisioningRequestDataHelper.list(dacconnection, where.toString(), params, ftApplication, null, ftAction, null, null, ftStatus, null,
				ftRuntime, sortfield, sortdirection, pagesize, page);
	}

	public static Boolean isProvisioningTaskRunning(DACConnection dacconnection, String globaluniqueid) {
		return DACProvisioningRequestDataHelper.isProvisioningRequestRunning(dacconnection, globaluniqueid);
	}

	public static XML getProvisioningTask(DACConnection dacconnection, String globaluniqueid) {
		return DACProvisioningRequestDataHelper.getProvisioningRequest(dacconnection, globaluniqueid);
	}

	/** the account (or the requested account task standing for it) of the system */
	public static XML getAccountData(DACConnection dacconnection, String systemid, String globaluniqueid, Boolean isrequestedaccount) {
		String node = isrequestedaccount ? "(a:RequestedAccountTask {globaluniqueid: $guid})<-[:OWNS_REQUESTEDACCOUNTTASK]-" : "(a:Account {globaluniqueid: $guid})<-[:OWNS_ACCOUNT]-";
		try {
			return dacconnection.dacsystemdb().db().getXML("MATCH " + node + "(app:Application {systemid: $systemid}) "
					+ "OPTIONAL MATCH (p:Person)-[:HAS_SECURITYPRINCIPAL|HAS_REQUESTEDACCOUNTTASK]->(a) "
					+ "RETURN a AS account, app.name AS application, p.globaluniqueid AS personglobaluniqueid, p.surname + ', ' + p.givenname AS personname",
					"accounts", "account", Map.of("guid", globaluniqueid, "systemid", systemid));
		} catch (Exception e) {
			log.error("getAccountData()...[ERROR]: " + e.getMessage());
			return new XML("accounts");
		}
	}

	/** the tasks below the account or requested account task */
	public static XML getProvisioningRequestsForAccount(DACConnection dacconnection, String systemid, String globaluniqueid, Boolean isrequestedaccount) {
		String label = isrequestedaccount ? "RequestedAccountTask" : "Account";
		try {
			return dacconnection.dacsystemdb().db().getXML("MATCH (:Application {systemid: $systemid})-[:OWNS_ACCOUNT|OWNS_REQUESTEDACCOUNTTASK]->(:" + label
					+ " {globaluniqueid: $guid})-[:HAS_REQUESTEDPERMISSIONTASK|HAS_REQUESTEDACCOUNTTASK]->(t) " + DACProvisioningRequestDataHelper.COLUMNS
					+ DACProvisioningRequestDataHelper.RETURN + ", [(t)-[:HAS_REQUESTEDPERMISSION]->(so) | so.name][0] AS permissionname ORDER BY created",
					"provisioningrequests", "provisioningrequest", Map.of("guid", globaluniqueid, "systemid", systemid));
		} catch (Exception e) {
			log.error("getProvisioningRequestsForAccount()...[ERROR]: " + e.getMessage());
			return new XML("provisioningrequests");
		}
	}
}
