// Stands in for the system Entra ID extension's DACActionEntraID: the actions of a session on the
// Entra ID tenants' users, groups, roles and license plans in the system database, and on their history.
package de.melvinia.plugin.daccord.extensions.entraid.base;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDGroupDataHelper;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDHistoryDataHelper;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDLicenseplanDataHelper;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDRoleDataHelper;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDUserDataHelper;

public class DACActionEntraID extends DACAction {

	public DACActionEntraID(DACSession dacsession) {
		super(dacsession);
	}

	public DACEntraIDUserDataHelper getEntraIDUserDataHelper() {
		return new DACEntraIDUserDataHelper(dacsession);
	}

	public DACEntraIDGroupDataHelper getEntraIDGroupDataHelper() {
		return new DACEntraIDGroupDataHelper(dacsession);
	}

	public DACEntraIDRoleDataHelper getEntraIDRoleDataHelper() {
		return new DACEntraIDRoleDataHelper(dacsession);
	}

	public DACEntraIDLicenseplanDataHelper getEntraIDLicenseplanDataHelper() {
		return new DACEntraIDLicenseplanDataHelper(dacsession);
	}

	public DACEntraIDHistoryDataHelper getEntraIDHistoryDataHelper() {
		return new DACEntraIDHistoryDataHelper(dacsession);
	}
}
