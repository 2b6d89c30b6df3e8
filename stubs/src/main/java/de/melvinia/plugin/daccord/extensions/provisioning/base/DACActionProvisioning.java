// Stands in for the provisioning extension's action class (library not in the tree): the core action of a
// session plus the provisioning data helpers.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;

public class DACActionProvisioning extends DACAction {

	public DACActionProvisioning(DACSession dacsession) {
		super(dacsession);
	}

	public DACProvisioningApplicationDataHelper getProvisioningApplicationDataHelper() {
		return new DACProvisioningApplicationDataHelper(dacsession.dacconnection().dacsystemdb().db());
	}
}
