/*
 * Carries out provisioning tasks by writing Account and SecurityObject nodes, their permission
 * relations and person links straight into the graph database with Cypher statements run through
 * the DACConnection. Every entry point gets the same kinds of maps: hmData holds the connection,
 * the logger and the gadget configuration; hmTask holds the requested values under keys prefixed
 * with "object_", which getObjectHashMap turns into a plain property map; hmSystem supplies the
 * systemid that scopes every query. The modify entry points pass an action name to one shared
 * private method, which picks the properties to set and hands them to a query helper applying SET
 * +=. Each outcome is reported as a DACTaskResponse marked success or error, and, where known,
 * carrying the object's uniqueid. The logger field is shared by all methods and is refreshed by
 * initLog at the start of each method that logs.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningTaskHandler;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACTaskResponse;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.Logger;

public class daccordProvisioningTaskHandler implements DACProvisioningTaskHandler {

	/**
	 * Logger used by every method and helper; it is reassigned by initLog on each call, so any
	 * method that logs must call initLog before its first log statement.
	 */
	Logger				log								=	null;
	
	public daccordProvisioningTaskHandler() {
	}
	
	/**
	 * Builds an account property map from the task and person data, creates the Account node under
	 * the system, and links the account to the referenced person when one is given; the response
	 * carries the new uniqueid and name on success.
	 */
	@Override
	public DACTaskResponse addAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
        initLog(hmData);
        DACTaskResponse					arResponse							=	new DACTaskResponse();
		log.debug("daccordProvisioningTaskHandler()... addAccount()...[running]");
		DACConnection					dacconnection						=	(DACConnection)hmData.get("dacconnection");
		// Null if the gadget configuration is missing or cannot be read; that null is passed on to
		// the encryption step below.
		String							decryptionhash						=	getDecryptionHash(hmData);
		// Dates are stored as text in yyyy-MM-dd form, for example "created" and
		// "passwordexpirationdate".
		DateFormat						format								=	new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
		Calendar						cal									=	Calendar.getInstance();
		// Moves the calendar five days ahead of now, so the initial password expires five days
		// after creation.
		cal.add(Calendar.DATE, 5);
		// Task values with the "object_" prefix stripped, plus lower-case variants for name,
		// givenname, surname and description.
		HashMap<String,String>			ratObjectProperties					=	getObjectHashMap(hmTask);

		String					systemid					=	hmSystem.get("systemid");
		String					surname						=	ratObjectProperties.get("surname");
		String					givenname					=	ratObjectProperties.get("givenname");
		// When either name part is missing from the task, both are replaced by the person's
		// values, even if the task supplied one of them; with an empty person map the task values
		// stay as they are.
		if(!hmPerson.isEmpty()) {
			if((surname == null) || (givenname == null)) {
				surname		=	hmPerson.get("surname");
				givenname	=	hmPerson.get("givenname");
			}
		}
		String					name						=	null;
		// An explicit name from the task wins; otherwise the name is the first letter of the given
		// name followed by the surname, e.g. givenname "Anna" and surname "Berg" give "ABerg";
		// with neither available the name stays null.
		if (ratObjectProperties.containsKey("name")) {
			name	=	ratObjectProperties.get("name");
		} else if ((givenname != null) && !givenname.isBlank() && (surname != null)) {
			name	=	givenname.charAt(0) + surname;
		}
		// The objectid always equals the account name, so it is null whenever the name could not
		// be derived.
		String					objectid					=	name;
		String					status						=	"active";
		String					type						=	"standard";
		String					created						=	format.format(new Date());
		String					password					=	"";
        // If encryption fails, no account is created and the task reports an error.
        try {
        	// The initial password is a fixed literal encrypted with the decryption hash; only the
        	// encrypted result is stored on the account.
        	password	=	Encryption.encrypt("<INITIAL_PASSWORD>", decryptionhash);
        } catch (Exception e) {
            log.error("daccordProvisioningTaskHandler()...addAccount()...exception while trying to encrypt password: {}",e.getMessage());
            arResponse.setError();
            return arResponse;
        }
		// Uses the calendar advanced above, giving a date five days after the "created" date.
		String					passwordexpirationdate		= 	format.format(cal.getTime());
		// Name parts are added only when present, each with a lower-case copy under a "...low" key
		// for case-insensitive lookups.
		HashMap<String, String>	accountProperties			=	new HashMap<>();

		if (surname != null) {
			accountProperties.put("surname", surname);
			accountProperties.put("surnamelow", surname.toLowerCase());
		}
		if (givenname != null) {
			accountProperties.put("givenname", givenname);
			accountProperties.put("givennamelow", givenname.toLowerCase());
		}
		if (name != null) {
			accountProperties.put("name", name);
			accountProperties.put("namelow", name.toLowerCase());
		}
		accountProperties.put("objectid", objectid);
		accountProperties.put("status", status);
		accountProperties.put("type", type);
		accountProperties.put("created", created);
		accountProperties.put("password", password);
		accountProperties.put("passwordexpirationdate", passwordexpirationdate);
		
		// The formatted string shows password entries only as "empty" or "successfully set", never
		// their value.
		log.debug("daccordProvisioningTaskHandler()...addAccount()...trying to add Account with properties: {}", hashMapToFormattedString(accountProperties));
		
		//	if there is a RequestedAccountTask, update RAT Property >object_name< by name of target account
		updateRAT(dacconnection, hmTask.get("globaluniqueid"), name);

		// 	create a new Account node in Graph
		String					newuniqueid				=	createAccount(dacconnection, systemid, accountProperties);
		// Rebuilds the same globaluniqueid the create query writes, e.g. systemid "sys1" and
		// uniqueid "8" give "sys1-8"; the person matching below finds the account by this value.
		String					accountglobaluniqueid	=	systemid + "-" + newuniqueid;
		// A null or blank uniqueid means the create query failed or returned nothing, so the task
		// is reported as an error.
		if ((newuniqueid != null) && !newuniqueid.isBlank()) {
			log.debug("daccordProvisioningTaskHandler()...addAccount()...successfully added Account with new uniqueid: {}", newuniqueid);
			arResponse.setSuccess();

			//	check if Person is referenced and create a Matching
			if (hmPerson.containsKey("globaluniqueid") && !hmPerson.get("globaluniqueid").isBlank()) {
				// 	create Person-Matching
				String			personglobaluniqueid		=	hmPerson.get("globaluniqueid");
				// A failed person matching is only logged; the response stays marked as success
				// because the account itself exists.
				boolean			success						=	createPersonMatching(dacconnection, systemid, accountglobaluniqueid, personglobaluniqueid);
				if (success) {
					log.debug("daccordProvisioningTaskHandler()...addAccount()...successfully created Person-Matching for Account with uniqueid: {} to Person with globaluniqueid {}", newuniqueid, personglobaluniqueid);
				} else {
					log.error("daccordProvisioningTaskHandler()...addAccount()...failed to create Person-Matching for Account with uniqueid: {} to Person with globaluniqueid {}", newuniqueid, personglobaluniqueid);
				}
			}
			// The new uniqueid and name are set only on success, so an error response carries
			// neither.
			arResponse.setObjectUniqueid(newuniqueid);
			arResponse.setObjectName(name);
		} else {
			// Reached when the graph call failed, for example because no System node with this
			// systemid exists, since the create query starts by matching it.
			log.error("daccordProvisioningTaskHandler()...addAccount()...failed to add Account with name: {}", name);
			arResponse.setError();
		}
		return arResponse;
	}

	/**
	 * Generic modification: writes every object_ property of the task except the ones handled by
	 * the special branches of the shared method.
	 */
	@Override
	public DACTaskResponse modifyAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
		return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccount");
	}

	/**
	 * Handled by the generic branch of the shared method, which writes the task's password value
	 * as received, without the encryption addAccount applies.
	 */
	@Override
	public DACTaskResponse modifyAccountPassword(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccountPassword");
	}

	/**
	 * Passes the "modifyAccountStatus" action so that the shared method sets only the status
	 * property.
	 */
	@Override
	public DACTaskResponse modifyAccountStatus(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccountStatus");
	}

	/**
	 * Passes the "modifyAccountType" action so that the shared method sets only the type property.
	 */
	@Override
	public DACTaskResponse modifyAccountType(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccountType");
	}

	/**
	 * Passes the "renameAccount" action so that the shared method sets only the name property.
	 */
	@Override
	public DACTaskResponse renameAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "renameAccount");
	}

	@Override
	public DACTaskResponse reconcileAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
        throw new UnsupportedOperationException("Not yet implemented for internal Account handling");
	}

	@Override
	public DACTaskResponse moveAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
        throw new UnsupportedOperationException("Not yet implemented for internal Account handling");
	}

	/**
	 * Deletes the account given by object_globaluniqueid, but only if it belongs to the system in
	 * hmSystem; an account that is already gone still counts as success, so repeating the task
	 * succeeds.
	 */
	@Override
	public DACTaskResponse removeAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
		initLog(hmData);
		DACTaskResponse					arResponse							=	new DACTaskResponse();
		// Error is the starting state; only a completed delete statement turns it into success.
		arResponse.setError();
		log.debug("daccordProvisioningTaskHandler()...removeAccount()...[running]");
		DACConnection					dacconnection						=	(DACConnection)hmData.get("dacconnection");
		String							systemid							=	hmSystem.get("systemid");
		String							accountGUID							=	hmTask.get("object_globaluniqueid");
		HashMap<String,Object>			queryParameters						=	new HashMap<>();
		queryParameters.put("systemid", systemid);
		queryParameters.put("accountGUID", accountGUID);
		// Both IDs must be non-blank, otherwise no statement runs and the response stays an error.
		if((systemid != null) && !systemid.isBlank() && (accountGUID != null) && !accountGUID.isBlank()) {
			// DETACH DELETE also removes every relationship of the account, including permissions
			// and person links, so no dangling edges remain.
			String						statement							=	"MATCH (:System{systemid: $systemid})-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid: $accountGUID}) WITH a.globaluniqueid AS accountGUID, a DETACH DELETE a RETURN accountGUID AS deletedGUID";
			log.debug("daccordProvisioningTaskHandler()...removeAccount()...statement: {}",statement);
			try {
				String					deletedGUID							=	dacconnection.dacsystemdb().db().getString(statement,"deletedGUID",queryParameters);
				// An empty result means no account matched under this system; this is logged but
				// still treated as success.
				if((deletedGUID != null) && !deletedGUID.isBlank()) {
					log.debug("daccordProvisioningTaskHandler()...removeAccount()...successfully removed Account with GUID: {}",deletedGUID);
				} else {
					log.debug("daccordProvisioningTaskHandler()...removeAccount()...successfully executed statement, Account with GUID: {} was not found in database",accountGUID);
				}
				arResponse.setSuccess();
			} catch(GraphException e) {
				log.error("daccordProvisioningTaskHandler()...removeAccount()...[ERROR]: ",e);
			}
		} else {
			log.warn("daccordProvisioningTaskHandler()...removeAccount()...[WARNING]: systemid ({}) or accountGUID ({}) is missing",systemid,accountGUID);
		}
		return arResponse;
	}

	/**
	 * Reads the requested command only to log it; the response stays an error whatever the command
	 * is.
	 */
	@Override
	public DACTaskResponse customAccountCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
		initLog(hmData);
		DACTaskResponse arResponse = new DACTaskResponse();
		arResponse.setError();
		log.debug("daccordProvisioningTaskHandler()... customAccountCommand()...[running]");
		HashMap<String,String>			ratObjectProperties	=	getObjectHashMap(hmTask);
		   String						command				=	ratObjectProperties.get("command");
		log.debug("daccordProvisioningTaskHandler()... customAccountCommand()...received RequestedAccountTask with command: {}", command);
		log.error("daccordProvisioningTaskHandler()... customAccountCommand()...[ERROR]: Custom Account Commands are not implemented in the current Provisioning Handler Class!");
		return arResponse;
	}

	/**
	 * Creates a SecurityObject under the system from the task's object_ properties and returns its
	 * new uniqueid on success.
	 */
	@Override
	public DACTaskResponse addSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
		initLog(hmData);
		DACTaskResponse                 arResponse      			= new DACTaskResponse();
		arResponse.setError();
		log.debug("daccordProvisioningTaskHandler()... addSecurityObject()...[running]");
		DACConnection                   dacconnection   			= (DACConnection)hmData.get("dacconnection");
		HashMap<String, String>         objectProperties    		= getObjectHashMap(hmTask);
		String							systemid					= hmSystem.get("systemid");
		String							name    					= objectProperties.get("name");
		String							description 				= objectProperties.get("description");
		// Type falls back to "standard" when the task gives none, matching the type addAccount
		// uses for new accounts.
		String							type						= objectProperties.getOrDefault("type", "standard");
		DateFormat						format						= new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
		String							created 					= format.format(new Date());
		HashMap<String, String> 		soProperties				= new HashMap<>();
		
		// As with accounts, the objectid is the name; without a name neither name nor objectid is
		// set.
		if (name != null) {
			soProperties.put("name", name);
			soProperties.put("namelow", name.toLowerCase());
			soProperties.put("objectid", name);
		}
		if (description != null) {
			soProperties.put("description", description);
			soProperties.put("descriptionlow", description.toLowerCase());
		}
		soProperties.put("type", type);
		soProperties.put("created", created);

		log.debug("daccordProvisioningTaskHandler()...addSecurityObject()...trying to add SecurityObject with properties: {}", hashMapToFormattedString(soProperties));
		// Uses the same numbering scheme as accounts, counted separately among this system's
		// SecurityObjects.
		String                          newuniqueid     			= createSecurityObject(dacconnection, systemid, soProperties);

		if ((newuniqueid != null) && !newuniqueid.isBlank()) {
			log.debug("daccordProvisioningTaskHandler()...addSecurityObject()...successfully added SecurityObject with new uniqueid: {}", newuniqueid);
			arResponse.setObjectUniqueid(newuniqueid);
			arResponse.setSuccess();
		} else {
			log.error("daccordProvisioningTaskHandler()...addSecurityObject()...[ERROR]: Failed to add SecurityObject with properties: {}", hashMapToFormattedString(soProperties));
		}
		return arResponse;
	}

	/**
	 * Generic modification: every object_ property of the task is written to the SecurityObject.
	 */
	@Override
	public DACTaskResponse modifySecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
		return modifySecurityObject(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifySecurityObject");
	}

	/**
	 * Passes the "renameSecurityObject" action so that only the name property is set.
	 */
	@Override
	public DACTaskResponse renameSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return modifySecurityObject(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "renameSecurityObject");
	}

	@Override
	public DACTaskResponse reconcileSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		initLog(hmData);
		log.debug("daccordProvisioningTaskHandler()... reconcileSecurityObject()...[running]");
		DACConnection           	dacconnection    			= (DACConnection) hmData.get("dacconnection");
		return new DACTaskResponse();
	}

	@Override
	public DACTaskResponse moveSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		initLog(hmData);
		log.debug("daccordProvisioningTaskHandler()... moveSecurityObject()...[running]");
		DACConnection           	dacconnection    			= (DACConnection) hmData.get("dacconnection");
		return new DACTaskResponse();
	}

	@Override
	public DACTaskResponse removeSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
		initLog(hmData);
		log.debug("daccordProvisioningTaskHandler()... removeSecurityObject()...[running]");
		DACConnection           	dacconnection    			= (DACConnection) hmData.get("dacconnection");
		return new DACTaskResponse();
	}

	@Override
	public DACTaskResponse customSecurityObjectCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) {
		initLog(hmData);
		log.debug("daccordProvisioningTaskHandler()... customSecurityObjectCommand()...[running]");
		DACConnection           	dacconnection    			= (DACConnection) hmData.get("dacconnection");
		return new DACTaskResponse();
	}

	/**
	 * Grants the account a permission on the SecurityObject; both are identified by their
	 * globaluniqueid, and both must belong to the same system.
	 */
	@Override
	public DACTaskResponse addPermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmAccount, HashMap<String, String> hmSecurityObject, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		initLog(hmData);
		log.debug("daccordProvisioningTaskHandler()... addPermission()...[running]");
		DACConnection				dacconnection	=	(DACConnection)hmData.get("dacconnection");
		// The account label is read only for the log line; it does not affect the statement.
		String						accountType		=	hmAccount.get("label");
		String						accountGUID		=	hmAccount.get("globaluniqueid");
		String						soGUID			=	hmSecurityObject.get("globaluniqueid");
		String						systemid		=	hmSystem.get("systemid");
		log.debug("daccordProvisioningTaskHandler()... addPermission()...Account Type: {}, Account-GUID: {},  SO-GUID: {}, System ID: {}", accountType, accountGUID, soGUID, systemid);
		return executePermission(dacconnection, systemid, accountGUID, soGUID, "add");
	}

	/**
	 * Withdraws the permission relation; a relation that does not exist still yields success, see
	 * executePermission.
	 */
	@Override
	public DACTaskResponse removePermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmAccount, HashMap<String, String> hmSecurityObject, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		initLog(hmData);
		log.debug("daccordProvisioningTaskHandler()... removePermission()...[running]");
		DACConnection				dacconnection	=	(DACConnection)hmData.get("dacconnection");
		String						accountType		=	hmAccount.get("label");
		String						accountGUID		=	hmAccount.get("globaluniqueid");
		String						soGUID			=	hmSecurityObject.get("globaluniqueid");
		String						systemid		=	hmSystem.get("systemid");
		log.debug("daccordProvisioningTaskHandler()... removePermission()...Account Type: {}, Account-GUID: {},  SO-GUID: {}, System ID: {}", accountType, accountGUID, soGUID, systemid);
		return executePermission(dacconnection, systemid, accountGUID, soGUID, "remove");
	}

	/**
	 * Creates the Account node with the next free numeric uniqueid within the system and returns
	 * that uniqueid, or null on a GraphException.
	 */
	private String createAccount(DACConnection dacconnection, String systemid, HashMap<String, String> hmProperties) {
		String					uniqueid					=	null;
		// Drops any caller-supplied IDs so that the values computed by the query cannot be
		// overwritten by the property map.
		hmProperties.remove("uniqueid");
		hmProperties.remove("globaluniqueid");
		Map<String, Object> queryParameters					=	new HashMap<>();
		queryParameters.put("systemId", systemid);
		queryParameters.put("accountProperties", hmProperties);
		// The next uniqueid is the highest numeric uniqueid among the system's accounts plus one,
		// e.g. existing "3" and "7" give "8", and no accounts give "1"; the globaluniqueid becomes
		// systemid + "-" + uniqueid. The query returns no row if the System node does not exist.
		String					statement					=	"MATCH (s:System {systemid: $systemId}) OPTIONAL MATCH (s)-[:OWNS_ACCOUNT]->(allAccounts:Account) WITH s, toString(COALESCE(MAX(toInteger(allAccounts.uniqueid)), 0) + 1) AS newUniqueid CREATE (s)-[:OWNS_ACCOUNT]->(a:Account) SET a += $accountProperties, a.uniqueid = newUniqueid, a.globaluniqueid = $systemId + '-' + newUniqueid RETURN a.uniqueid as uniqueid;";
		log.debug("daccordProvisioningTaskHandler()...createAccount...statement: {}", statement);
		try {
			// On a GraphException the error is logged and null is returned, which the caller
			// treats as failure.
			uniqueid	=	dacconnection.dacsystemdb().db().getString(statement, "uniqueid", queryParameters);
		} catch (GraphException e) {
			log.error("daccordProvisioningTaskHandler()...createAccount...[ERROR]: ",e);
		}
		return uniqueid;
	}

	/**
	 * Writes the chosen account name into the requested task's object_name property; errors are
	 * only logged, so a failure here never stops account creation.
	 */
	private void updateRAT(DACConnection dacconnection, String ratGUID, String accountName) {
		// Skips the update when there is no task ID or no name to write.
		if((ratGUID == null) || ratGUID.isBlank() || (accountName == null) || accountName.isBlank()) {
			return;
		}
		Map<String, Object> queryParameters					=	new HashMap<>();
		queryParameters.put("ratGUID", ratGUID);
		queryParameters.put("accountName", accountName);
		String					statement					=	"MATCH (rat:RequestedAccountTask{globaluniqueid: $ratGUID}) SET rat.object_name = $accountName";
		try {
			dacconnection.dacsystemdb().db().execute(statement, queryParameters);
		} catch (GraphException e) {
			log.error("daccordProvisioningTaskHandler()...updateRAT...[ERROR]: ",e);
		}
	}

	/**
	 * Same numbering scheme as createAccount, applied to the system's SecurityObjects through
	 * OWNS_SECURITYOBJECT; returns the new uniqueid or null on a GraphException.
	 */
	private String createSecurityObject(DACConnection dacconnection, String systemid, HashMap<String, String> hmProperties) {
		String					uniqueid					=	null;
		Map<String, Object> queryParameters					=	new HashMap<>();
		queryParameters.put("systemId", systemid);
		queryParameters.put("soProperties", hmProperties);
		String					statement					=	"MATCH (s:System {systemid: $systemId}) OPTIONAL MATCH (s)-[:OWNS_SECURITYOBJECT]->(allSOs:SecurityObject) WITH s, toString(COALESCE(MAX(toInteger(allSOs.uniqueid)), 0) + 1) AS newUniqueid CREATE (s)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject) SET so += $soProperties, so.uniqueid = newUniqueid, so.globaluniqueid = $systemId + '-' + newUniqueid RETURN so.uniqueid as uniqueid;";
		log.debug("daccordProvisioningTaskHandler()...createSecurityObject...statement:{}", statement);
		try {
			uniqueid	=	dacconnection.dacsystemdb().db().getString(statement, "uniqueid", queryParameters);
		} catch (GraphException e) {
			log.error("daccordProvisioningTaskHandler()...createSecurityObject()...[ERROR]: ",e);
		}
		return uniqueid;
	}

	/**
	 * Shared body of all account modifications: it validates the target GUID, narrows the property
	 * map according to the action, runs the update and marks success only if the query returned a
	 * uniqueid.
	 */
	private DACTaskResponse modifyAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration, String action) {
		initLog(hmData);
		DACTaskResponse				arResponse							=	new DACTaskResponse();
		HashMap<String,String>		accountProperties					=	null;
		arResponse.setError();
		// Normalises the action for log messages and branch checks, e.g. "renameAccount" becomes
		// "renameAccount()"; the comparisons below rely on this suffix.
		if (!action.endsWith(")")) {
			action	+=	"()";
		}
		log.debug("daccordProvisioningTaskHandler()...{}...[running]",action);
		DACConnection				dacconnection						=	(DACConnection)hmData.get("dacconnection");
		String						systemid							=	hmSystem.get("systemid");
		String						accountglobaluniqueid				=	hmTask.get("object_globaluniqueid");
		// Without a target GUID nothing is written and the response stays an error.
		if ((accountglobaluniqueid == null) || accountglobaluniqueid.isBlank()) {
			return arResponse;
		}
		accountProperties	=	getObjectHashMap(hmTask);
		// Status, type and rename actions each write exactly one property, and fail early when its
		// value is missing or blank; any other action writes the whole task property map.
		if (action.equalsIgnoreCase("modifyAccountStatus()")) {
			String				status								=	accountProperties.get("status");
			if ((status == null) || status.isBlank()) {
				log.error("daccordProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - status is missing",action,accountglobaluniqueid);
				return arResponse;
			}
			// A mutable HashMap copy is needed because the query helper takes a HashMap and Map.of
			// returns an immutable Map.
			accountProperties	=	new HashMap<>(Map.of("status", status));
		} else if (action.equalsIgnoreCase("modifyAccountType()")) {
			String				type								=	accountProperties.get("type");
			if ((type == null) || type.isBlank()) {
				log.error("daccordProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - type is missing",action,accountglobaluniqueid);
				return arResponse;
			}
			accountProperties	=	new HashMap<>(Map.of("type", type));
		} else if (action.equalsIgnoreCase("renameAccount()")) {
			String				name								=	accountProperties.get("name");
			if ((name == null) || name.isBlank()) {
				log.error("daccordProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - name is missing",action,accountglobaluniqueid);
				return arResponse;
			}
			accountProperties	=	new HashMap<>(Map.of("name", name));
		} else if (accountProperties.containsKey("password")) {
			String								password	=	accountProperties.get("password");
			if (password == null) {
				log.error("daccordProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - password is missing",action,accountglobaluniqueid);
				return arResponse;
			}
			accountProperties.put("password", password);
		}
		log.debug("daccordProvisioningTaskHandler()...{}...trying to modify Account with GUID {}, set properties: {}",action,accountglobaluniqueid,hashMapToFormattedString(accountProperties));
		// The property map is merged into the node with SET +=, so properties absent from the map
		// keep their current values.
		String						resultaccountuniqueid					= modifyAccount(dacconnection, systemid, accountglobaluniqueid, accountProperties);
		if((resultaccountuniqueid != null) && !resultaccountuniqueid.isBlank()) {
			log.debug("daccordProvisioningTaskHandler()...{}...successfully modified Account with uniqueid: {}",action,resultaccountuniqueid);
			arResponse.setSuccess();
		} else {
			log.error("daccordProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {}",action,accountglobaluniqueid);
		}		
		// Set on both paths, so a failed modification returns a null uniqueid.
		arResponse.setObjectUniqueid(resultaccountuniqueid);
		return arResponse;
	}

	/**
	 * Same flow as the account variant for SecurityObjects; only a rename narrows the properties,
	 * to the name alone.
	 */
	private DACTaskResponse modifySecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration, String action) {
		initLog(hmData);
		DACTaskResponse				arResponse							=	new DACTaskResponse();
		HashMap<String,String>		soProperties						=	null;
		arResponse.setError();
		if (!action.endsWith(")")) {
			action	+=	"()";
		}
		log.debug("daccordProvisioningTaskHandler()...{}...[running]",action);
		DACConnection				dacconnection						=	(DACConnection)hmData.get("dacconnection");
		String						systemid							=	hmSystem.get("systemid");
		String						soGUID								=	hmTask.get("object_globaluniqueid");
		if ((soGUID == null) || soGUID.isBlank()) {
			return arResponse;
		}
		soProperties	=	getObjectHashMap(hmTask);
		// The action was given the "()" suffix above, so this comparison only ever sees the
		// normalised form.
		if (action.equalsIgnoreCase("renameSecurityObject()")) {
			String				name								=	soProperties.get("name");
			if ((name == null) || name.isBlank()) {
				log.error("daccordProvisioningTaskHandler()...{}...failed to modify SecurityObject with globaluniqueid: {} - name is missing",action,soGUID);
				return arResponse;
			}
			soProperties	=	new HashMap<>(Map.of("name", name));
		}
		log.debug("daccordProvisioningTaskHandler()...{}...trying to modify SecurityObject with GUID {}, set properties: {}",action,soGUID,hashMapToFormattedString(soProperties));
		String						resultuniqueid					= modifySecurityObject(dacconnection, systemid, soGUID, soProperties);
		if((resultuniqueid != null) && !resultuniqueid.isBlank()) {
			log.debug("daccordProvisioningTaskHandler()...{}...successfully modified SecurityObject with uniqueid: {}",action,resultuniqueid);
			arResponse.setSuccess();
		} else {
			log.error("daccordProvisioningTaskHandler()...{}...failed to modify SecurityObject with globaluniqueid: {}",action,soGUID);
		}		
		arResponse.setObjectUniqueid(resultuniqueid);
		return arResponse;
	}

	/**
	 * Merges the properties into the account matched by system and GUID, and returns its uniqueid;
	 * an account owned by another system is not matched, and a GraphException gives null.
	 */
	private String modifyAccount(DACConnection dacconnection, String systemid, String accountGUID, HashMap<String, String> hmProperties) {
		String				uniqueid			=	null;
		HashMap<String,Object>	queryParameters		=	new HashMap<>();
		queryParameters.put("systemid", systemid);
		queryParameters.put("globaluniqueid", accountGUID);
		queryParameters.put("properties", hmProperties);
		try {
			// The match requires the OWNS_ACCOUNT edge from the given system, so a GUID that
			// belongs to another system matches nothing.
			String	statement	=	"MATCH (s:System {systemid: $systemid})-[:OWNS_ACCOUNT]->(a:Account{globaluniqueid: $globaluniqueid}) SET a += $properties RETURN a.uniqueid as uniqueid;";
			log.debug("daccordProvisioningTaskHandler()...modifyAccount...statement: {} for account {} in system {} with properties = {}",statement,accountGUID,systemid,hashMapToFormattedString(hmProperties));
			uniqueid	= dacconnection.dacsystemdb().db().getString(statement,	"uniqueid", queryParameters);
		} catch (GraphException e) {
			log.error("daccordProvisioningTaskHandler()...modifyAccount()...[ERROR]: ",e);
		}		
		return uniqueid;
	}

	/**
	 * SecurityObject counterpart of the account helper, matched through OWNS_SECURITYOBJECT; a
	 * GraphException gives null.
	 */
	private String modifySecurityObject(DACConnection dacconnection, String systemid, String soGUID, HashMap<String, String> hmProperties) {
		String					uniqueid			=	null;
		HashMap<String,Object>	queryParameters		=	new HashMap<>();
		queryParameters.put("systemid", systemid);
		queryParameters.put("soGUID", soGUID);
		queryParameters.put("properties", hmProperties);
		try {
			String	statement	=	"MATCH (s:System {systemid: $systemid})-[:OWNS_SECURITYOBJECT]->(so:SecurityObject{globaluniqueid: $soGUID}) SET so += $properties RETURN so.uniqueid as uniqueid;";
			log.debug("daccordProvisioningTaskHandler()...modifySecurityObject...statement: {} for SecurityObject {} in system {} with properties = {}",statement,soGUID,systemid,hashMapToFormattedString(hmProperties));
			uniqueid	= dacconnection.dacsystemdb().db().getString(statement,	"uniqueid", queryParameters);
		} catch (GraphException e) {
			log.error("daccordProvisioningTaskHandler()...modifySecurityObject()...[ERROR]: ",e);
		}		
		return uniqueid;
	}

	/**
	 * Links the person to the account with HAS_SECURITYPRINCIPAL and returns true only when the
	 * query returns the account's own globaluniqueid.
	 */
	private Boolean createPersonMatching(DACConnection dacconnection, String systemid, String accountglobaluniqueid, String personglobaluniqueid) {
		HashMap<String,Object>	queryParameters		=	new HashMap<>();
		queryParameters.put("systemid", systemid);
		queryParameters.put("accountglobaluniqueid", accountglobaluniqueid);
		queryParameters.put("personglobaluniqueid", personglobaluniqueid);
		try {
			// MERGE creates the link only if it does not exist yet, so repeating the call adds no
			// duplicate edge.
			String	statement	=	"MATCH (s:System {systemid: $systemid})-[r:OWNS_ACCOUNT]->(a:Account {globaluniqueid: $accountglobaluniqueid}) MATCH (p:Person {globaluniqueid: $personglobaluniqueid}) MERGE (p)-[:HAS_SECURITYPRINCIPAL]->(a) RETURN a.globaluniqueid as globaluniqueid;";
			log.debug("daccordProvisioningTaskHandler()...createPersonMatching...statement:{}",statement);
			String globaluniqueid = dacconnection.dacsystemdb().db().getString(statement,"globaluniqueid",queryParameters);
			// Compared case-insensitively with the GUID the caller built; a null or different
			// result gives false.
			return accountglobaluniqueid.equalsIgnoreCase(globaluniqueid);
		} catch (GraphException e) {
			log.error("daccordProvisioningTaskHandler()...createPersonMatching()...[ERROR]: ",e);
			return false;
		}
	}

	/**
	 * Adds or deletes the HAS_PERMISSION edge between an account and a SecurityObject of the same
	 * system; any action other than "add" is handled as a remove.
	 */
	private DACTaskResponse executePermission(DACConnection dacconnection, String systemid, String accountGUID, String soGUID, String action) {
		DACTaskResponse				arResponse				=	new DACTaskResponse();
		// Success is the default; a GraphException or an add that matches nothing turns the
		// response into an error.
		arResponse.setSuccess();
		HashMap<String,Object>	queryParameters		=	new HashMap<>();
		queryParameters.put("systemid", systemid);
		queryParameters.put("accountGUID", accountGUID);
		queryParameters.put("soGUID", soGUID);
		String					statement			=	"";
		try {
			// All three MATCH clauses must succeed; if the system, account or SecurityObject is
			// missing, no row is returned; an add then reports an error, a remove still reports success.
			statement	+=	"MATCH (s:System {systemid: $systemid}) MATCH (s)-[:OWNS_ACCOUNT]->(a:Account {globaluniqueid: $accountGUID}) MATCH (s)-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {globaluniqueid: $soGUID}) ";
			// MERGE makes a repeated add return the existing edge instead of creating a second
			// one.
			if(action.equalsIgnoreCase("add")) {
				statement	+=	"MERGE (a)-[:HAS_PERMISSION]->(so) RETURN a.globaluniqueid AS globaluniqueid;";
			} else {
				// If no permission edge exists, this MATCH returns no row, so removing an absent
				// permission ends in the success branch below.
				statement	+=	"MATCH (a)-[rel:HAS_PERMISSION]->(so) DELETE rel RETURN a.globaluniqueid AS globaluniqueid;";
			}
			log.debug("daccordProvisioningTaskHandler()...executePermission...statement: {}",statement);
			String globaluniqueid = dacconnection.dacsystemdb().db().getString(statement, "globaluniqueid", queryParameters);
			if((globaluniqueid != null) && !globaluniqueid.isBlank()) {
				log.debug("daccordProvisioningTaskHandler()...executePermission...successfully executed {} Permission Relation for Account with GUID: {} to SO with GUID: {}", action, globaluniqueid, soGUID);
			} else if (action.equalsIgnoreCase("add")) {
				log.error("daccordProvisioningTaskHandler()...executePermission...failed to {} Permission Relation for Account with GUID: {} to SO with GUID: {}", action, accountGUID, soGUID);
				arResponse.setError();
			} else {
				log.debug("daccordProvisioningTaskHandler()...executePermission...successfully validated {} Permission Relation for Account with GUID: {} to SO with GUID: {}", action, accountGUID, soGUID);
			}
		} catch(GraphException e) {
			log.error("daccordProvisioningTaskHandler()...executePermission()...[ERROR]: ",e);
			arResponse.setError();
		}
	    return arResponse;
	}

	private HashMap<String, String> getObjectHashMap(HashMap<String, String> task) {
		//----------------------------------------------------------------------------
		// Creates a HashMap<String,String> from all task properties starting with >object_<
		// Property >object_uniqueid< will be skipped
		// for name, givenname, surname and description a lower case variant is added as well
		//----------------------------------------------------------------------------
		HashMap<String, String>		objectMap	=	new HashMap<>();
		for (Entry<String, String> entry : task.entrySet()) {
			// Keys are matched case-sensitively on "object_" but the uniqueid key is excluded
			// case-insensitively; substring(7) strips the seven-character prefix, e.g.
			// "object_givenname" becomes "givenname", and entries with null values are dropped.
			if (entry.getKey().startsWith("object_") && !entry.getKey().equalsIgnoreCase("object_uniqueid")) {
				if (entry.getValue() != null) {
					objectMap.put(entry.getKey().substring(7), entry.getValue());
				}
			}
		}
		// A lower-case copy is added only when the task did not already supply one, e.g. name
		// "Foo" adds namelow "foo".
		if (objectMap.containsKey("name") && !objectMap.containsKey("namelow")) {
			objectMap.put("namelow", objectMap.get("name").toLowerCase());
		}
		if (objectMap.containsKey("givenname") && !objectMap.containsKey("givennamelow")) {
			objectMap.put("givennamelow", objectMap.get("givenname").toLowerCase());
		}
		if (objectMap.containsKey("surname") && !objectMap.containsKey("surnamelow")) {
			objectMap.put("surnamelow", objectMap.get("surname").toLowerCase());
		}
		if (objectMap.containsKey("description") && !objectMap.containsKey("descriptionlow")) {
			objectMap.put("descriptionlow", objectMap.get("description").toLowerCase());
		}
		return objectMap;
	}

	/**
	 * Renders the map as "{key: value, ...}" in HashMap iteration order, with any key containing
	 * "password" shown as "empty" or "successfully set" instead of its value.
	 */
	private String hashMapToFormattedString(HashMap<String, String> hmProperties) {
		StringBuilder outputBuffer	=	new StringBuilder();
		outputBuffer.append("{");

		boolean		first			=	true;
		for (Entry<String, String> entry : hmProperties.entrySet()) {
			if (!first) {
				outputBuffer.append(", ");
			} else {
				first	=	false;
			}
			outputBuffer.append(entry.getKey()).append(": ");

			// Handle special case for keys containing "password"
			if (entry.getKey().contains("password")) {
				if (entry.getValue().isBlank()) {
					outputBuffer.append("empty");
				} else {
					outputBuffer.append("successfully set");
				}
			} else {
				outputBuffer.append(entry.getValue());
			}
		}

		outputBuffer.append("}");
		return outputBuffer.toString();
	}

    /**
     * Reads the "decryptionhash" parameter from the GadgetConfiguration stored in hmData under
     * "gadgetconfiguration".
     */
    private String getDecryptionHash(HashMap<String, Object> hmData) {
    	String						decryptionhash		=	null;
    	try {
    		// A missing entry or an object of the wrong type throws inside this try block; the
    		// exception is logged and null is returned.
    		GadgetConfiguration		gadgetconfig		=	(GadgetConfiguration)hmData.get("gadgetconfiguration");
    		decryptionhash	=	gadgetconfig.getParameter("decryptionhash");
    	} catch(Exception e) {
            log.error("daccordProvisioningTaskHandler()...exception while trying to retreive decryptionhash: {}",e.getMessage());
    	}
    	return decryptionhash;
    }
    
    /**
     * Prefers the static Gadget.log and falls back to the logger passed in hmData under
     * "gadgetlog" only while Gadget.log is null.
     */
    private void initLog(HashMap<String, Object> hmData) {
		if(Gadget.log == null) {
			log	=	(Logger)hmData.get("gadgetlog");
		} else {
			log	=	Gadget.log;
		}
    }
    
}
