// Stands in for the provisioning extension's topic filter value (library not in the tree): the kind of object
// a provisioning request is about, with the label of its task node.
package de.melvinia.plugin.daccord.extensions.provisioning.definitions;

public enum ProvisioningObjectType {
	ACCOUNT("RequestedAccountTask"), PERMISSION("RequestedPermissionTask"), SECURITYOBJECT("RequestedSecurityObjectTask");

	private final String label;

	ProvisioningObjectType(String label) {
		this.label = label;
	}

	/** the label of the task nodes */
	public String getLabel() {
		return label;
	}

	/** by name or task label; null for an empty or unknown value */
	public static ProvisioningObjectType fromString(String value) {
		for (ProvisioningObjectType t : values()) {
			if (t.name().equalsIgnoreCase(value) || t.label.equalsIgnoreCase(value)) return t;
		}
		return null;
	}
}
