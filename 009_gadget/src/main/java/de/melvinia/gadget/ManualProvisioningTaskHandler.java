/*
 * Turns account provisioning tasks into manual work for a person: it does not touch the target
 * system, but picks an assignee, links them to the task and notifies them by mail. Notification is
 * either direct or, for the manualgrouped type, handed to a timer that runs a
 * ScheduledProvisioningTask after a configured delay. addAccount resolves, in this order, the
 * account type, the assignee, a username and an optional initial password. It then builds one XML
 * document from assignee, task, system and account data and passes it to notify. The change and
 * remove entry points share the assignee and notify steps through changeAccount. The log field,
 * filled by initLog from hmData, is the state the instance helpers log through, so an entry point
 * has to call initLog before it uses any helper.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACMailHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningDataHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningTaskHandler;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACTaskResponse;
import de.melvinia.plugin.xml.XML;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.logging.log4j.Logger;

public class ManualProvisioningTaskHandler implements DACProvisioningTaskHandler {

/**
 * Filled by initLog. The private helpers use it without a null check, so if it has not been set,
 * the first log call throws a NullPointerException.
 */
private Logger log;
	
	private void initLog(HashMap<String, Object> hmData) {
		// The cast expects a log4j Logger under the key gadgetlog. A missing key leaves the field
		// null.
		this.log = (Logger)hmData.get("gadgetlog");
	}
	
	public DACTaskResponse addAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {

		// Has to run first, because every helper called below logs through the field it sets.
		initLog(hmData);
		this.log.info("ManualProvisioningTaskHandler()...addAccount()...running");

		DACTaskResponse trResponse = new DACTaskResponse();

		// Any exception from the helpers ends in the catch below and gives an error response
		// instead of propagating. This includes the exceptions thrown by generatePassword.
		try {

			// ----------------------------------------------------------------
			// Account type
			// ----------------------------------------------------------------
			String accountType = resolveAccountType(hmTask, hmPerson);
			// resolveAccountType returns null only when request_type is blank and there is no
			// person data. It has already logged the reason.
			if (accountType == null) {
				trResponse.setError();
				return trResponse;
			}

			// ----------------------------------------------------------------
			// Mail enabled
			// ----------------------------------------------------------------
			boolean mailenabled = "true".equalsIgnoreCase(
				hmProvisioningConfiguration.getOrDefault("mailenabled", "true"));

			// mailenabled defaults to true when the key is absent. Any other value, such as yes or
			// 1, turns mail off, since only true in any letter case counts.
			this.log.info("ManualProvisioningTaskHandler()...addAccount()...mailenabled: " + mailenabled);

			// ----------------------------------------------------------------
			// Assignee
			// ----------------------------------------------------------------
			HashMap<String, String> hmAssignee = resolveAssignee(
				hmData, hmTask, hmSystem, hmProvisioningConfiguration);
			// Null means no assignee is configured, none was found, or the IS_ASSIGNEE relation
			// could not be written. resolveAssignee logs each of these causes.
			if (hmAssignee == null) {
				trResponse.setError();
				return trResponse;
			}

			// ----------------------------------------------------------------
			// Username
			// ----------------------------------------------------------------
			String username;
			// The match is case-sensitive, so Service or STANDARD falls to the last branch. A
			// service account takes its name only from request_name, while the other types may
			// build one from the person's names.
			if (accountType.equals("service")) {
				username = resolveServiceUsername(hmTask);
			} else if (accountType.equals("standard") || accountType.equals("test") || accountType.equals("admin")) {
				username = resolveUsername(hmTask, hmPerson, hmSystem, hmProvisioningConfiguration);
			} else {
				// An unknown type is still stored unchanged under type in accountProperties; only
				// the username rule falls back to the standard one.
				this.log.warn("ManualProvisioningTaskHandler()...addAccount()...unknown accountType: " + accountType + ", treating as standard");
				username = resolveUsername(hmTask, hmPerson, hmSystem, hmProvisioningConfiguration);
			}
			// Both resolvers return null on failure. The isBlank check also catches a blank name
			// returned by the unique-name generator.
			if (username == null || username.isBlank()) {
				this.log.error("ManualProvisioningTaskHandler()...addAccount()...username could not be resolved");
				trResponse.setError();
				return trResponse;
			}

			this.log.info("ManualProvisioningTaskHandler()...addAccount()...username resolved: " + username);

			// ----------------------------------------------------------------
			// Password
			// ----------------------------------------------------------------
			String password = resolvePassword(hmTask, hmPerson, hmProvisioningConfiguration);

			// ----------------------------------------------------------------
			// Build account properties map
			// ----------------------------------------------------------------
			HashMap<String, String> accountProperties = new HashMap<String, String>();
			// This map is the only source for the account node of the mail data. For grouped tasks
			// it is also the base of the info map handed to the scheduled task.
			accountProperties.put("type", accountType);
			accountProperties.put("name", username);

			// A null or blank password leaves initialpassword out, so the account node then
			// carries only type and name.
			if (password != null && !password.isBlank()) {
				accountProperties.put("initialpassword", password);
				this.log.info("ManualProvisioningTaskHandler()...addAccount()...password resolved via strategy: "
					+ hmProvisioningConfiguration.getOrDefault("password_strategy", "none"));
			}

			// ----------------------------------------------------------------
			// Build response and XML data
			// ----------------------------------------------------------------
			trResponse.setObjectName(username);

			// Built before notification so one object serves both a direct mail and a later
			// scheduled run. It includes the account map, so a resolved password is part of it.
			XML xmlData = buildMailData(hmTask, hmSystem, hmAssignee, accountProperties);

			// ----------------------------------------------------------------
			// Deliver password to assignee if required
			// ----------------------------------------------------------------
			deliverPassword(hmData, hmAssignee, hmPerson, password, hmProvisioningConfiguration);

			// ----------------------------------------------------------------
			// Notification: schedule task or send mail directly
			// ----------------------------------------------------------------
			boolean notified = notify(hmData, hmTask, hmSystem, hmProvisioningConfiguration,
				hmAssignee, accountProperties, xmlData, mailenabled, "addAccount()");

			// For "manualgrouped" this is true as soon as the task is scheduled, which does not
			// prove a mail went out. For direct mail, a mail the helper did not send makes it false.
			if (!notified) {
				this.log.error("ManualProvisioningTaskHandler()...addAccount()...notify failed");
				trResponse.setError();
				return trResponse;
			}

			// Success is set only after notify returns true. On every earlier error return, the
			// response already holds the username set above.
			trResponse.setSuccess();
			this.log.info("ManualProvisioningTaskHandler()...addAccount()...completed successfully");

		} catch (Exception e) {

			this.log.error("ManualProvisioningTaskHandler()...addAccount()...unexpected error: " + e.getMessage(), e);
			trResponse.setError();

		}

		return trResponse;

	}
	
	// ============================================================================
	// Private methods
	// ============================================================================
	
	private String resolveAccountType(HashMap<String, String> hmTask, HashMap<String, String> hmPerson) {

		// A non-blank request_type wins. Its trimmed value is what addAccount compares against
		// service, standard, test and admin.
		String accountType = hmTask.getOrDefault("request_type", "").trim();

		if (!accountType.isBlank()) {
			this.log.info("ManualProvisioningTaskHandler()...resolveAccountType()...from request_type: " + accountType);
			return accountType;
		}

		// Fallback: derive from hmPerson presence
		if (hmPerson != null && !hmPerson.isEmpty()) {
			// Without a request_type, any non-empty person map means a standard account. A null or
			// empty map leaves nothing to decide from, and null is returned below.
			this.log.info("ManualProvisioningTaskHandler()...resolveAccountType()...derived: standard");
			return "standard";
		}

		this.log.error("ManualProvisioningTaskHandler()...resolveAccountType()...cannot determine type: request_type empty and hmPerson empty");

		return null;

	}
	
	private HashMap<String, String> resolveAssignee(
			HashMap<String, Object> hmData,
			HashMap<String, String> hmTask,
			HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) {

		// Taken from hmData and passed unchanged to both data-helper calls below.
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// The assignee setting chooses the lookup. custom means a fixed assignee given by
		// assigneeglobaluniqueid. Any other non-blank value is passed as the type, together with
		// the system's systemid.
		String assigneeType = hmProvisioningConfiguration.getOrDefault("assignee", "");

		if (assigneeType.isBlank()) {
			this.log.error("ManualProvisioningTaskHandler()...resolveAssignee()...assignee not configured");
			return null;
		}

		String relevantId;

		if (assigneeType.equalsIgnoreCase("custom")) {
			relevantId = hmProvisioningConfiguration.getOrDefault("assigneeglobaluniqueid", "");
			if (relevantId.isBlank()) {
				this.log.error("ManualProvisioningTaskHandler()...resolveAssignee()...assigneeglobaluniqueid missing for custom assignee");
				return null;
			}
		} else {
			// Falls back to an empty string when hmSystem has no systemid; that empty id is still
			// passed to getAssignee.
			relevantId = hmSystem.getOrDefault("systemid", "");
		}

		HashMap<String, String> hmAssignee = DACProvisioningDataHelper.getAssignee(
			dacconnection, relevantId, assigneeType);

		// Both a null result and an empty map count as not found.
		if (hmAssignee == null || hmAssignee.isEmpty()) {
			this.log.error("ManualProvisioningTaskHandler()...resolveAssignee()...assignee not found for: " + relevantId);
			return null;
		}

		this.log.info("ManualProvisioningTaskHandler()...resolveAssignee()...assignee resolved: " + hmAssignee.get("globaluniqueid"));

		// Set IS_ASSIGNEE relationship from the requested account task to the assignee
		String taskGUID = hmTask.getOrDefault("globaluniqueid", "");
		// The relation is written here, before any mail or schedule, so a later failure in
		// addAccount or changeAccount leaves the task already linked to the assignee. An empty
		// task globaluniqueid is passed on as it is.
		boolean assigneeSet = DACProvisioningDataHelper.addAssigneeRelationToRequestedAccountTask(
			dacconnection, taskGUID, hmAssignee.get("globaluniqueid"));

		if (!assigneeSet) {
			this.log.error("ManualProvisioningTaskHandler()...resolveAssignee()...failed to set IS_ASSIGNEE relationship");
			return null;
		}

		return hmAssignee;

	}
	
	private String resolveUsername(HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {

		// A non-blank request_name wins over the person's names and is returned without any
		// uniqueness check.
		String requestName = hmTask.getOrDefault("request_name", "").trim();

		if (!requestName.isBlank()) {
			this.log.info("ManualProvisioningTaskHandler()...resolveUsername()...using request_name: " + requestName);
			return requestName;
		}

		String givenname = hmPerson.getOrDefault("givenname", "").trim();
		String surname   = hmPerson.getOrDefault("surname", "").trim();

		// Both names are needed to generate a name; hmPerson must not be null here, because
		// getOrDefault is called on it directly.
		if (givenname.isBlank() || surname.isBlank()) {
			this.log.error("ManualProvisioningTaskHandler()...resolveUsername()...givenname or surname missing in hmPerson");
			return null;
		}

		// Convert special characters
		String[] strings = new String[] { givenname, surname , "", "", ""};
		// Five strings are passed, but only the first two results, string0 and string1, are read.
		// The success flag is checked before either one is used.
		XML xmlConverted = DataHelper.convertSpecialChars(strings);

		if (!"true".equalsIgnoreCase(xmlConverted.getValue("success"))) {
			this.log.error("ManualProvisioningTaskHandler()...resolveUsername()...convertSpecialChars failed, missing: "
				+ xmlConverted.getValue("missingcharconvertings"));
			return null;
		}

		String givennameConverted = xmlConverted.findChildNode("string0").getValue("newvalue");
		String surnameConverted   = xmlConverted.findChildNode("string1").getValue("newvalue");

		this.log.info("ManualProvisioningTaskHandler()...resolveUsername()...convertSpecialChars: "
			+ givenname + " -> " + givennameConverted + ", " + surname + " -> " + surnameConverted);

		// Generate unique accountname
		String method = hmProvisioningConfiguration.getOrDefault("accountnamemethod", "GIVENNAMEFIRST");
		// accountnamemethod defaults to GIVENNAMEFIRST. Uniqueness is checked against
		// accountnameuniqueness_systemids when that is configured, otherwise against this system's
		// id alone.
		String systemid = hmSystem.getOrDefault("systemid", "");
		String systemids = hmProvisioningConfiguration.getOrDefault("accountnameuniqueness_systemids", systemid);

		XML xmlAccountname = DataHelper.generateUniqueAccountname(systemids, method, givennameConverted, surnameConverted);

		if (!"true".equalsIgnoreCase(xmlAccountname.getValue("success"))) {
			this.log.error("ManualProvisioningTaskHandler()...resolveUsername()...generateUniqueAccountname failed (max attempts reached)");
			return null;
		}

		// The value is returned without a blank check; addAccount's isBlank test rejects an empty
		// one.
		return xmlAccountname.getValue("value");

	}
	
	private String resolveServiceUsername(HashMap<String, String> hmTask) {

		String requestName = hmTask.getOrDefault("request_name", "").trim();

		// Unlike resolveUsername, there is no fallback to the person's names, so a service account
		// without request_name fails addAccount.
		if (requestName.isBlank()) {
			this.log.error("ManualProvisioningTaskHandler()...resolveServiceUsername()...request_name missing for service account");
			return null;
		}

		this.log.info("ManualProvisioningTaskHandler()...resolveServiceUsername()...using request_name: " + requestName);

		return requestName;

	}
	
	private String resolvePassword(HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {

		// The switch matches strategy names case-sensitively. An unknown name, or a missing key
		// (default none), gives no password.
		String strategy = hmProvisioningConfiguration.getOrDefault("password_strategy", "none");

		this.log.info("ManualProvisioningTaskHandler()...resolvePassword()...strategy: " + strategy);

		switch (strategy) {

			case "fromperson":
				// A null person map counts as empty. With no break, a blank person password falls
				// through into the fromconfiguration case, which reuses the pw variable declared
				// here.
				String pw = hmPerson != null ? hmPerson.getOrDefault("initialpassword", "") : "";
				if (!pw.isBlank()) return pw;
				this.log.info("ManualProvisioningTaskHandler()...resolvePassword()...fromperson empty, fallback to fromconfiguration");
				// fallthrough
			case "fromconfiguration":
				pw = hmProvisioningConfiguration.getOrDefault("initialpassword", "");
				if (pw.isBlank()) {
					this.log.warn("ManualProvisioningTaskHandler()...resolvePassword()...initialpassword not configured");
				}
				// Returns null rather than a blank string, so callers can treat a missing value
				// and a blank one the same way.
				return pw.isBlank() ? null : pw;

			case "fromrequest":
				// object_initialpassword from the request comes first. A blank one falls back to
				// the configured initialpassword, which is written out in full here instead of
				// reached by fallthrough.
				pw = hmTask.getOrDefault("object_initialpassword", "");
				if (!pw.isBlank()) return pw;
				this.log.info("ManualProvisioningTaskHandler()...resolvePassword()...fromrequest empty, fallback to fromconfiguration");
				pw = hmProvisioningConfiguration.getOrDefault("initialpassword", "");
				return pw.isBlank() ? null : pw;

			case "generate":
				// Generation errors are thrown rather than returned as null, so they reach
				// addAccount's catch and fail the whole task.
				return generatePassword(hmProvisioningConfiguration);

			case "none":
			default:
				this.log.info("ManualProvisioningTaskHandler()...resolvePassword()...no password (strategy=none)");
				return null;
		}

	}
	
	private String generatePassword(HashMap<String, String> hmProvisioningConfiguration) throws Exception {

		String method = hmProvisioningConfiguration.getOrDefault("password_generate_method", "RANDOM");
		String length = hmProvisioningConfiguration.getOrDefault("password_generate_length", "");
		String regex  = hmProvisioningConfiguration.getOrDefault("password_generate_regex", "");
		String customClass = hmProvisioningConfiguration.getOrDefault("password_generate_class", "");

		// Both generators need a length and a regex, and a missing one throws before any class is
		// loaded. The method defaults to RANDOM.
		if (length.isBlank()) throw new Exception("ERROR_MISSING_PASSWORD_GENERATE_LENGTH");
		if (regex.isBlank())  throw new Exception("ERROR_MISSING_PASSWORD_GENERATE_REGEX");

		XML xmlPassword;

		if (!customClass.isBlank()) {

			// Use reflection to call the configured custom generator class
			Class<?> cls = Class.forName(customClass);
			// The custom class needs a public no-argument constructor. Because getDeclaredMethod
			// does not search superclasses, generatepassword must be declared in that class
			// itself, take three strings and return an XML, or the cast below fails.
			Object instance = cls.getConstructor().newInstance();
			Method m = cls.getDeclaredMethod("generatepassword",
				String.class, String.class, String.class);
			// Arguments go in the order method, length, regex, the same order used for
			// DataHelper.generatePassword below.
			xmlPassword = (XML)m.invoke(instance, method, length, regex);

		} else {

			xmlPassword = DataHelper.generatePassword(method, length, regex);

		}

		// Both generators report through the same success flag, and anything but true in any
		// letter case is a failure.
		if (!"true".equalsIgnoreCase(xmlPassword.getValue("success"))) {
			throw new Exception("ERROR_PASSWORD_GENERATION_FAILED");
		}

		return xmlPassword.getValue("value");

	}
	
	private XML buildMailData(HashMap<String, String> hmTask,
			HashMap<String, String> hmSystem,
			HashMap<String, String> hmAssignee,
			HashMap<String, String> accountProperties) {

		// The root objects gets four children, appended as assignee, requestedaccounttask, s and
		// account. Entries inside each child follow HashMap iteration order, which is not defined.
		XML xmlData = new XML("objects");

		XML xmlAssignee = new XML("assignee");
		for (Map.Entry<String, String> entry : hmAssignee.entrySet()) {
			xmlAssignee.appendNode(entry.getKey(), entry.getValue());
		}
		xmlData.appendXML(xmlAssignee);

		XML xmlTask = new XML("requestedaccounttask");
		for (Map.Entry<String, String> entry : hmTask.entrySet()) {
			xmlTask.appendNode(entry.getKey(), entry.getValue());
		}
		xmlData.appendXML(xmlTask);

		// Every entry of hmSystem, including systemid and name, becomes a child of the node named
		// s.
		XML xmlSystem = new XML("s");
		for (Map.Entry<String, String> entry : hmSystem.entrySet()) {
			xmlSystem.appendNode(entry.getKey(), entry.getValue());
		}
		xmlData.appendXML(xmlSystem);

		XML xmlAccount = new XML("account");
		for (Map.Entry<String, String> entry : accountProperties.entrySet()) {
			xmlAccount.appendNode(entry.getKey(), entry.getValue());
		}
		xmlData.appendXML(xmlAccount);

		return xmlData;

	}
	
	private void deliverPassword(HashMap<String, Object> hmData,
			HashMap<String, String> hmAssignee,
			HashMap<String, String> hmPerson,
			String password,
			HashMap<String, String> hmProvisioningConfiguration) {

		// Returns at once when there is no password, so the delivery setting is read only when a
		// non-blank one was resolved.
		if (password == null || password.isBlank()) return;

		String deliveryStrategy = hmProvisioningConfiguration.getOrDefault("password_delivery", "none");

		this.log.info("ManualProvisioningTaskHandler()...deliverPassword()...strategy: " + deliveryStrategy + " (not yet implemented)");

	}
	
	private boolean notify(HashMap<String, Object> hmData,
			HashMap<String, String> hmTask,
			HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration,
			HashMap<String, String> hmAssignee,
			HashMap<String, String> accountProperties,
			XML xmlData,
			boolean mailenabled,
			String action) {

		// Only manualgrouped, in any letter case, takes the delayed path. Any other value,
		// including a missing one, goes to direct mail.
		String type = hmProvisioningConfiguration.getOrDefault("type", "");

		this.log.info("ManualProvisioningTaskHandler()...notify()...type: " + type + ", mailenabled: " + mailenabled);

		if (type.equalsIgnoreCase("manualgrouped")) {

			return scheduleTask(hmData, hmTask, hmSystem,
				hmProvisioningConfiguration, hmAssignee, accountProperties,
				xmlData, mailenabled, action);

		} else {

			// manual: send mail directly (if mail enabled)
			return sendMailNotification(hmData, hmAssignee,
				hmProvisioningConfiguration, xmlData, mailenabled, action);

		}

	}
	
	private boolean sendMailNotification(HashMap<String, Object> hmData,
			HashMap<String, String> hmAssignee,
			HashMap<String, String> hmProvisioningConfiguration,
			XML xmlData,
			boolean mailenabled,
			String action) {

		// With mail disabled, the direct path counts as success, so the task completes although
		// nobody is mailed.
		if (!mailenabled) {
			this.log.info("ManualProvisioningTaskHandler()...sendMailNotification()...mailenabled=false, skipping mail");
			return true;
		}

		// Taken from hmData under the key mailhelper and used as it is.
		DACMailHelper mailhelper = (DACMailHelper)hmData.get("mailhelper");

		String ressourcefolder = hmProvisioningConfiguration.getOrDefault("ressourcefolder", "");
		String assigneeEmail   = hmAssignee.getOrDefault("mail", "");

		// A missing assignee address is a failure only when mail is enabled, because this check
		// comes after the mailenabled test.
		if (assigneeEmail.isBlank()) {
			this.log.error("ManualProvisioningTaskHandler()...sendMailNotification()...assignee mail address missing");
			return false;
		}

		return sendMail(mailhelper, ressourcefolder, assigneeEmail, xmlData, action);

	}
	
	private boolean scheduleTask(HashMap<String, Object> hmData,
			HashMap<String, String> hmTask,
			HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration,
			HashMap<String, String> hmAssignee,
			HashMap<String, String> accountProperties,
			XML xmlData,
			boolean mailenabled,
			String action) {

		try {

			// The delay is in whole seconds; for example 30 becomes 30000 ms in the schedule call
			// below. A missing key means 0. A non-numeric value throws NumberFormatException and a
			// negative one makes Timer.schedule throw; both end in the catch as false.
			long consolidationdelay = Long.parseLong(
				hmProvisioningConfiguration.getOrDefault("consolidationdelay", "0"));

			// Account info map used by ScheduledProvisioningTask
			HashMap<String, String> hmInfo = new HashMap<String, String>(accountProperties);
			// The copy leaves accountProperties untouched. The added keys overwrite any keys of
			// the same name: username repeats name, and mailenabled travels to the scheduled task
			// as the text true or false.
			hmInfo.put("action", action);
			hmInfo.put("username", accountProperties.getOrDefault("name", ""));
			hmInfo.put("systemid", hmSystem.getOrDefault("systemid", ""));
			hmInfo.put("systemname", hmSystem.getOrDefault("name", ""));
			hmInfo.put("mailenabled", String.valueOf(mailenabled));

			ScheduledProvisioningTask scheduledTask = new ScheduledProvisioningTask(
				hmData, hmInfo, hmProvisioningConfiguration,
				hmTask, hmAssignee, xmlData);

			// Each call creates its own Timer with its own background thread. The method returns
			// true once the task is queued, before it has run.
			Timer timer = new Timer();
			timer.schedule(scheduledTask, consolidationdelay * 1000);

			this.log.info("ManualProvisioningTaskHandler()...scheduleTask()...scheduled after "
				+ consolidationdelay + "s");

			return true;

		} catch (Exception e) {

			this.log.error("ManualProvisioningTaskHandler()...scheduleTask()...error: " + e.getMessage(), e);
			return false;

		}

	}
	
	public static boolean sendMail(DACMailHelper mailhelper, String ressourcefolder,
			String assigneeEmail, XML xmlData, String action) {

		// Turns the action label into the mail action name; for example addAccount() becomes
		// addaccount and renameAccount() becomes renameaccount.
		String mailAction = action.toLowerCase().replace("()", "");

		try {
			// The fixed de and the two empty strings are passed unchanged. The helper's boolean
			// result is returned directly.
			return mailhelper.sendMail(ressourcefolder, mailAction,
				assigneeEmail, "", "", "de", xmlData);
		} catch (Exception e) {
			// sendMail is static and cannot reach the instance logger, so it logs through
			// Gadget.log. A mail the helper did not send, or an error it throws, reaches the
			// caller as false.
			Gadget.log.error("ManualProvisioningTaskHandler()...sendMail()...error: " + e.getMessage(), e);
			return false;
		}

	}

	/**
	 * Changes or removes an account by hand: the property the action is about (status, type, name) is taken from
	 * the task's object_ properties (modifyAccount and modifyAccountPassword hand on all of them, removeAccount
	 * none), the assignee is resolved and notified as for a new account. The response carries the account's
	 * uniqueid (the part of its globaluniqueid after the systemid) and name.
	 */
	private DACTaskResponse changeAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration, String action) {
		initLog(hmData);
		DACTaskResponse trResponse = new DACTaskResponse();
		// The response starts as an error, so each early return below reports failure without
		// setting it again. Only the end of the method sets success.
		trResponse.setError();
		// object_globaluniqueid is preferred. object_accountglobaluniqueid is used only when the
		// first key is absent, not when it is present but blank.
		String accountglobaluniqueid = hmTask.getOrDefault("object_globaluniqueid", hmTask.getOrDefault("object_accountglobaluniqueid", ""));
		if (accountglobaluniqueid == null || accountglobaluniqueid.isBlank()) {
			this.log.error("ManualProvisioningTaskHandler()..." + action + "...account globaluniqueid missing");
			return trResponse;
		}
		// Used twice: to pick the changed property, and, for every action except rename, to name
		// the account in the response.
		HashMap<String, String> objectProperties = getObjectHashMap(hmTask);
		HashMap<String, String> accountProperties = new HashMap<String, String>();
		// For example, renameAccount() with object_name newuser gives accountProperties
		// {name=newuser}. Without object_name, or with a blank one, the method ends in error.
		String property = action.equals("modifyAccountStatus()") ? "status" : action.equals("modifyAccountType()") ? "type"
				: action.equals("renameAccount()") ? "name" : null;
		if (property != null) {
			String value = objectProperties.get(property);
			if (value == null || value.isBlank()) {
				this.log.error("ManualProvisioningTaskHandler()..." + action + "..." + property + " is missing for account " + accountglobaluniqueid);
				return trResponse;
			}
			accountProperties.put(property, value);
		} else if (!action.equals("removeAccount()")) {
			accountProperties.putAll(objectProperties);
		}
		// The assignee is looked up only after the property check, so a missing property never
		// writes the IS_ASSIGNEE relation.
		HashMap<String, String> hmAssignee = resolveAssignee(hmData, hmTask, hmSystem, hmProvisioningConfiguration);
		if (hmAssignee == null) {
			return trResponse;
		}
		// Same rule as in addAccount: mail is on unless the setting holds something other than
		// true.
		boolean mailenabled = "true".equalsIgnoreCase(hmProvisioningConfiguration.getOrDefault("mailenabled", "true"));
		XML xmlData = buildMailData(hmTask, hmSystem, hmAssignee, accountProperties);
		// The action label, such as removeAccount(), is what sendMail or the scheduled task
		// receives.
		if (!notify(hmData, hmTask, hmSystem, hmProvisioningConfiguration, hmAssignee, accountProperties, xmlData, mailenabled, action)) {
			return trResponse;
		}
		// For a rename the name is the new value, because accountProperties then holds only name.
		// Otherwise it is the object's username, then its name, else an empty string.
		HashMap<String, String> named = action.equals("renameAccount()") ? accountProperties : objectProperties;
		String username = named.getOrDefault("username", named.getOrDefault("name", ""));
		// The id is split at the first hyphen only: sys1-abc-def gives the uniqueid abc-def. With
		// no hyphen, or nothing after it, no uniqueid is set.
		String[] parts = accountglobaluniqueid.split("-", 2);
		trResponse.setSuccess();
		trResponse.setObjectName(username);
		trResponse.setDisplayname(username);
		if (parts.length == 2 && !parts[1].isBlank()) trResponse.setObjectUniqueid(parts[1]);
		trResponse.addProperty("name", username);
		return trResponse;
	}

	/** the task's object_ properties without the prefix (object_uniqueid left out) */
	private HashMap<String, String> getObjectHashMap(HashMap<String, String> task) {
		HashMap<String, String> objectMap = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : task.entrySet()) {
			// The prefix test is case-sensitive, while the object_uniqueid exclusion is not.
			// substring(7) removes the seven characters of object_, so object_status becomes
			// status.
			if (entry.getKey().startsWith("object_") && !entry.getKey().equalsIgnoreCase("object_uniqueid")) {
				objectMap.put(entry.getKey().substring(7), entry.getValue());
			}
		}
		return objectMap;
	}

	public DACTaskResponse modifyAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		// hmPerson is not passed on; changeAccount works only from the task, the system and the
		// configuration.
		return changeAccount(hmData, hmTask, hmSystem, hmProvisioningConfiguration, "modifyAccount()");
	}

	public DACTaskResponse modifyAccountPassword(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return changeAccount(hmData, hmTask, hmSystem, hmProvisioningConfiguration, "modifyAccountPassword()");
	}

	public DACTaskResponse modifyAccountStatus(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return changeAccount(hmData, hmTask, hmSystem, hmProvisioningConfiguration, "modifyAccountStatus()");
	}

	public DACTaskResponse modifyAccountType(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return changeAccount(hmData, hmTask, hmSystem, hmProvisioningConfiguration, "modifyAccountType()");
	}

	public DACTaskResponse renameAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return changeAccount(hmData, hmTask, hmSystem, hmProvisioningConfiguration, "renameAccount()");
	}

	public DACTaskResponse reconcileAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse moveAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse removeAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return changeAccount(hmData, hmTask, hmSystem, hmProvisioningConfiguration, "removeAccount()");
	}

	public DACTaskResponse customAccountCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse addSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		// the security object is created by hand; the task carries its name
		initLog(hmData);
		// A missing name puts null into all three name fields, and the response is still marked as
		// a success.
		String name = hmTask.get("name");
		DACTaskResponse trResponse = new DACTaskResponse();
		trResponse.setObjectName(name);
		trResponse.setDisplayname(name);
		trResponse.addProperty("name", name);
		trResponse.setSuccess();
		return trResponse;
	}

	public DACTaskResponse modifySecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse renameSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse reconcileSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse moveSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse removeSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse customSecurityObjectCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmPerson, HashMap<String, String> hmSystem,
			HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	public DACTaskResponse addPermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmAccount, HashMap<String, String> hmSecurityObject,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		// the permission is granted by hand together with its account
		initLog(hmData);
		// Reports success at once, without writing a relation or sending a notification.
		DACTaskResponse trResponse = new DACTaskResponse();
		trResponse.setSuccess();
		return trResponse;
	}

	public DACTaskResponse removePermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask,
			HashMap<String, String> hmAccount, HashMap<String, String> hmSecurityObject,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}
	
}
