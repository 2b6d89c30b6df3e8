// Stands in for the system plugin's DACPolicyEngine: the policy engine's node (:PolicyEngine {engineid})
// and the policy packages it runs: (:Policypackage)<-[:BELONGS_TO]-(:Policy)-[:BELONGS_TO]->(:PolicyEngine).
package de.melvinia.plugin.daccord;

import java.util.Map;

import de.melvinia.plugin.xml.XML;

public class DACPolicyEngine extends DACComponent {

	/** engineid: the engine's id or its url */
	public DACPolicyEngine(DACSession dacsession, String engineid) {
		this(dacsession, engineid, null);
	}

	public DACPolicyEngine(DACSession dacsession, String engineid, String version) {
		super(dacsession, "PolicyEngine", "engineid", engineid, version);
	}

	private DACPackages packages() {
		return new DACPackages(dacsession, "Policypackage", "policypackage", "Policy", "policy", id);
	}

	/** creates the policies of the package directory importdirectory/category/name/policies/*.xml */
	public XML importPoliciesFromDirectory(String importdirectory, String category, String name, Map<String, Object> parameters) {
		return packages().importItems(importdirectory, category, name, null, parameters);
	}

	/** creates one policy of the package directory that the engine does not have yet */
	public XML importNewPolicyFromDirectory(String importdirectory, String category, String name, String policyid, Map<String, Object> parameters) {
		return packages().importItems(importdirectory, category, name, policyid, parameters);
	}

	/** sets the definitions of the package directory on the engine's policies */
	public Boolean updatePoliciesFromDirectory(String importdirectory, String category, String name, Map<String, Object> parameters) {
		return packages().updateItems(importdirectory, category, name, parameters);
	}

	/** the policies of the package get the status scheduled, so the engine runs them */
	public Boolean schedulePolicypackage(String policypackageid) {
		return packages().schedule(policypackageid);
	}
}
