// Stands in for the provisioning extension's provisioning type filter value (library not in the tree): the
// "type" of a ProvisioningConfiguration.
package de.melvinia.plugin.daccord.extensions.provisioning.definitions;

public enum ProvisioningType {
	AUTOMATIC, INTERNAL, MANUALSINGLE, MANUALGROUPED;

	/** null for an empty or unknown value */
	public static ProvisioningType fromString(String value) {
		for (ProvisioningType t : values()) {
			if (t.name().equalsIgnoreCase(value)) return t;
		}
		return null;
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
