// Stands in for the provisioning extension's task handler interface (library not in the tree): the methods a
// handler class named in a ProvisioningConfiguration offers; the consumer calls them by name.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import java.util.HashMap;

public interface DACProvisioningTaskHandler {

	DACTaskResponse addAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse modifyAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse modifyAccountPassword(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse modifyAccountStatus(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse modifyAccountType(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse renameAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse reconcileAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse moveAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse removeAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	/** a handler without own commands answers without success */
	default DACTaskResponse customAccountCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	DACTaskResponse addSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse modifySecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse renameSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse reconcileSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse moveSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse removeSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	/** a handler without own commands answers without success */
	default DACTaskResponse customSecurityObjectCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson,
			HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception {
		return new DACTaskResponse();
	}

	DACTaskResponse addPermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmAccount,
			HashMap<String, String> hmSecurityObject, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;

	DACTaskResponse removePermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmAccount,
			HashMap<String, String> hmSecurityObject, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception;
}
