/*
 * Runs one scheduled notification for a requested account task. The constructor keeps the maps and
 * mail XML it is given. Later, run reads the task's globaluniqueid from hmRequest and sets the
 * account task and every permission task assigned to it to notified. It also links each permission
 * task to the assignee and appends the permission names to mailData before mailing the assignee.
 * hmData must supply a DACConnection under dacconnection and a DACMailHelper under mailhelper.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACMailHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningDataHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedAccountTask;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedPermissionTask;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class ScheduledProvisioningTask extends TimerTask {

	private final HashMap<String, Object> hmData;
	private final HashMap<String, String> hmRequest;
	private final HashMap<String, String> hmInfo;
	private final HashMap<String, String> hmProvisioningConfiguration;
	private final HashMap<String, String> hmAssignee;
	private final XML mailData;

	/**
	 * Stores the given references without copying, so changes the caller makes before run executes
	 * are seen by it.
	 */
	public ScheduledProvisioningTask(HashMap<String, Object> hmData, HashMap<String, String> hmInfo,
									 HashMap<String, String> hmProvisioningConfiguration, HashMap<String, String> hmRequest,
									 HashMap<String, String> hmAssignee, XML mailData) {
		this.hmData = hmData;
		this.hmInfo = hmInfo;
		this.hmProvisioningConfiguration = hmProvisioningConfiguration;
		this.hmRequest = hmRequest;
		this.hmAssignee = hmAssignee;
		this.mailData = mailData;
	}

	@Override
	public void run() {
		String ratGUID = hmRequest.get("globaluniqueid");
		String action = hmInfo.getOrDefault("action", "");
		Gadget.log.info("ScheduledProvisioningTask()...run()...action: {}, requestedaccounttask: {}", action, ratGUID);

		try {
			// A missing or wrongly typed entry makes the cast or the call fail; the catch at the
			// end logs it and the run ends.
			DACConnection dacconnection = (DACConnection) this.hmData.get("dacconnection");
			Graph database = dacconnection.dacsystemdb().db();

			DACMailHelper mailhelper = (DACMailHelper) this.hmData.get("mailhelper");

			String ressourcefolder = this.hmProvisioningConfiguration.getOrDefault("ressourcefolder", "");
			// Mail is on when the key is absent or equals true in any letter case; any other
			// value, such as yes, turns it off.
			boolean mailenabled = "true".equalsIgnoreCase(this.hmInfo.getOrDefault("mailenabled", "true"));

			Gadget.log.debug("ScheduledProvisioningTask()...run()...ressourcefolder: {}", ressourcefolder);
			Gadget.log.info("ScheduledProvisioningTask()...run()...username: {}", this.hmInfo.get("username"));
			Gadget.log.info("ScheduledProvisioningTask()...run()...systemid: {}", this.hmInfo.get("systemid"));
			Gadget.log.info("ScheduledProvisioningTask()...run()...systemname: {}", this.hmInfo.get("systemname"));
			Gadget.log.info("ScheduledProvisioningTask()...run()...mailenabled: {}", mailenabled);

			RequestedAccountTask requestedAccountTask = RequestedAccountTask.getByGUID(database, ratGUID);
			// Without the account task nothing is changed and no mail is sent.
			if (requestedAccountTask == null) {
				Gadget.log.error("ScheduledProvisioningTask()...run()...RequestedAccountTask not found: {}", ratGUID);
				return;
			}
			Gadget.log.info("ScheduledProvisioningTask()...run()...RequestedAccountTask found: {}", requestedAccountTask.toString());

			String username = this.hmInfo.getOrDefault("username", "");
			// The account task is marked notified before any of its permission tasks are touched.
			RequestedAccountTask.modifyRequestedProvisioningTask(dacconnection, ratGUID, "notified", new HashMap<>(), username);
			Gadget.log.info("ScheduledProvisioningTask()...run()...RequestedAccountTask status set to notified");

			Map<String, RequestedPermissionTask> requestedPermissionTasks = RequestedPermissionTask.getByAssignedRequestedAccountTask(database, ratGUID);
			// A set, so a permission named by several tasks appears once in the log and the mail,
			// in no fixed order.
			Set<String> permissionNames = new HashSet<>();

			for (Map.Entry<String, RequestedPermissionTask> entry : requestedPermissionTasks.entrySet()) {
				String rptGUID = entry.getKey();
				RequestedPermissionTask rpt = entry.getValue();
				String permissionName = rpt.getPermissionName();
				permissionNames.add(permissionName);

				// For example, an account task shown as acct01 with permission read gives acct01
				// -> read.
				String displayname = requestedAccountTask.getDisplayname() + " -> " + permissionName;

				// Each permission task is linked to the assignee's globaluniqueid first, then
				// marked notified under the combined displayname.
				DACProvisioningDataHelper.addAssigneeRelationToRequestedPermissionTask(dacconnection, rptGUID, this.hmAssignee.get("globaluniqueid"));
				RequestedPermissionTask.modifyRequestedProvisioningTask(dacconnection, rptGUID, "notified", new HashMap<>(), displayname);
			}

			Gadget.log.info("ScheduledProvisioningTask()...run()...permissions processed: {}", String.join(", ", permissionNames));

			XML permissionData = new XML("permissions");
			for (String permissionName : permissionNames) {
				permissionData.appendNode("permissionname", permissionName);
			}
			// mailData is changed in place before the mail checks, so the permissions are added
			// even when no mail is sent.
			this.mailData.appendXML(permissionData);

			if (!mailenabled) {
				Gadget.log.info("ScheduledProvisioningTask()...run()...mailenabled=false, skipping mail");
				return;
			}

			String assigneeEmail = this.hmAssignee.getOrDefault("mail", "");
			// An absent or whitespace-only address ends the run after all status changes have
			// already been made.
			if (assigneeEmail.isBlank()) {
				Gadget.log.error("ScheduledProvisioningTask()...run()...assignee mail address missing");
				return;
			}

			ManualProvisioningTaskHandler.sendMail(mailhelper, ressourcefolder, assigneeEmail, this.mailData, action);
			Gadget.log.info("ScheduledProvisioningTask()...run()...mail sent to: {}", assigneeEmail);

		} catch (Exception e) {
			// Every exception is caught here; one escaping run would end the thread of the Timer
			// that scheduled this task.
			Gadget.log.error("ScheduledProvisioningTask()...run()...unexpected error: {}", e.getMessage(), e);
		}
	}
}
