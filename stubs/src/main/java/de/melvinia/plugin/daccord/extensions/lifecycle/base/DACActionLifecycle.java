// Stands in for the lifecycle extension's action class (library not in the tree): gives the
// lifecycle data helpers of a session.
package de.melvinia.plugin.daccord.extensions.lifecycle.base;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.lifecycle.dac.DACLifecycleRoleDataHelper;

public class DACActionLifecycle extends DACAction {

	private final String languagecode;

	public DACActionLifecycle(DACSession dacsession, String languagecode) {
		super(dacsession);
		this.languagecode = languagecode;
	}

	public DACLifecycleRoleDataHelper getLifecycleRoleDataHelper() {
		return new DACLifecycleRoleDataHelper(dacsession, languagecode);
	}
}
