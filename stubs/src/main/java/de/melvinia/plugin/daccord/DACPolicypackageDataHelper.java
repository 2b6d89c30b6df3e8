// Part of the replacement of the system plugin: the policy package data helper a DACAction hands out
// (getPolicypackagehelper()) -- installed policy packages (:Policypackage) and their policies' results.
package de.melvinia.plugin.daccord;

import de.melvinia.plugin.xml.XML;

public class DACPolicypackageDataHelper {

	private final DACAction action;
	private final DACPackages packages;

	public DACPolicypackageDataHelper(DACSession dacsession) {
		this.action = new DACAction(dacsession);
		this.packages = new DACPackages(dacsession, "Policypackage", "policypackage", "Policy", "policy", "1");
	}

	/** the installed packages (null filters are left out) */
	public XML get(String policypackageid, String category, String name) {
		return packages.installed(policypackageid, category, name, null, null);
	}

	public XML getCategories() {
		return action.xml("MATCH (pp:Policypackage) RETURN DISTINCT pp.category AS category ORDER BY category", "categories", "category", DACAction.params());
	}

	/** the number of policies of the category's packages per result */
	public XML getPoliciesQuickFilterCounts(String category) {
		return action.xml("MATCH (p:Policy)-[:BELONGS_TO]->(pp:Policypackage) WHERE $category IS NULL OR pp.category = $category "
				+ "RETURN coalesce(p.result, 'none') AS result, count(p) AS count ORDER BY result", "quickfiltercounts", "quickfiltercount",
				DACAction.params("category", category));
	}
}
