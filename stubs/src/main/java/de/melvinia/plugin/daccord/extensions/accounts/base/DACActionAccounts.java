// Stands in for the system accounts extension's DACActionAccounts: the actions of a session on the
// accounts, permissions (security objects) and applications of the system database.
package de.melvinia.plugin.daccord.extensions.accounts.base;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsAccountDataHelper;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsApplicationDataHelper;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsProvisioningHelper;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsRoleDataHelper;
import de.melvinia.plugin.daccord.extensions.accounts.dac.DACAccountsSecurityObjectDataHelper;

public class DACActionAccounts extends DACAction {

	public DACActionAccounts(DACSession dacsession) {
		super(dacsession);
	}

	public DACAccountsAccountDataHelper getAccountsAccountDataHelper() {
		return new DACAccountsAccountDataHelper(dacsession);
	}

	public DACAccountsApplicationDataHelper getAccountsApplicationDataHelper() {
		return new DACAccountsApplicationDataHelper(dacsession);
	}

	public DACAccountsSecurityObjectDataHelper getAccountsSecurityObjectDataHelper() {
		return new DACAccountsSecurityObjectDataHelper(dacsession);
	}

	public DACSession dacsession() {
		return dacsession;
	}

	public DACAccountsRoleDataHelper getAccountsRoleDataHelper() {
		return new DACAccountsRoleDataHelper(this);
	}

	public DACAccountsProvisioningHelper getAccountsProvisioningHelper() {
		return new DACAccountsProvisioningHelper(dacsession);
	}
}
