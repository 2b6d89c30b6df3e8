// Stands in for the system Active Directory extension's DACActionActiveDirectory: the actions of a session on
// the Active Directory domains' objects in the system database.
package de.melvinia.plugin.daccord.extensions.activedirectory.base;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.activedirectory.dac.DACActiveDirectoryUserDataHelper;

public class DACActionActiveDirectory extends DACAction {

	public DACActionActiveDirectory(DACSession dacsession) {
		super(dacsession);
	}

	public DACActiveDirectoryUserDataHelper getActiveDirectoryUserDataHelper() {
		return new DACActiveDirectoryUserDataHelper(dacsession);
	}
}
