// Stands in for the governance extension's action class (library not in the tree): the core actions of
// DACAction plus the governance data helpers, all working on the session's system database.
package de.melvinia.plugin.daccord.extensions.governance.base;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.dac.DACGovernanceCertificationDataHelper;
import de.melvinia.plugin.daccord.extensions.governance.dac.DACGovernanceDataareaDataHelper;
import de.melvinia.plugin.daccord.extensions.governance.dac.DACGovernanceSodDataHelper;
import de.melvinia.plugin.daccord.extensions.governance.dac.DACGovernanceVulnerabilityDataHelper;

public class DACActionGovernance extends DACAction {

	private final DACSession governancesession;

	public DACActionGovernance(DACSession dacsession) {
		super(dacsession);
		this.governancesession = dacsession;
	}

	public DACGovernanceCertificationDataHelper getGovernanceCertificationDataHelper() {
		return new DACGovernanceCertificationDataHelper(governancesession);
	}

	public DACGovernanceDataareaDataHelper getGovernanceDataareaDataHelper() {
		return new DACGovernanceDataareaDataHelper(governancesession);
	}

	public DACGovernanceSodDataHelper getGovernanceSodDataHelper() {
		return new DACGovernanceSodDataHelper(governancesession);
	}

	public DACGovernanceVulnerabilityDataHelper getGovernanceVulnerabilityDataHelper() {
		return new DACGovernanceVulnerabilityDataHelper(governancesession);
	}
}
