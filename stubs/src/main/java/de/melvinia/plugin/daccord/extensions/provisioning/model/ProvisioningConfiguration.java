// Stands in for the provisioning extension's configuration model (library not in the tree): the
// (:Application)-[:HAS_PROVISIONINGCONFIGURATION]->(:ProvisioningConfiguration) node of a system, read from the
// system database. Its "type" says how tasks are provisioned, "class" names the task handler.
package de.melvinia.plugin.daccord.extensions.provisioning.model;

import de.melvinia.plugin.neo4j.Graph;

import java.util.HashMap;
import java.util.List;

import org.neo4j.driver.Record;

public class ProvisioningConfiguration {

	public enum ProvisioningType {
		AUTOMATIC, INTERNAL, MANUALSINGLE, MANUALGROUPED;

		public static ProvisioningType fromString(String value) {
			for (ProvisioningType t : values()) {
				if (t.name().equalsIgnoreCase(value)) return t;
			}
			return null;
		}
	}

	private final HashMap<String, String> properties;

	private ProvisioningConfiguration(HashMap<String, String> properties) {
		this.properties = properties;
	}

	/** the configuration of the system (one for all its object labels: Account, SecurityObject, HAS_PERMISSION); null when none */
	public static ProvisioningConfiguration getProvisioningConfiguration(Graph database, String systemid, String objectlabel) {
		List<Record> records = RequestedProvisioningTask.query(database,
				"MATCH (:Application {systemid: $systemid})-[:HAS_PROVISIONINGCONFIGURATION]->(pc:ProvisioningConfiguration) RETURN pc LIMIT 1",
				RequestedProvisioningTask.params("systemid", systemid));
		if (records.isEmpty()) return null;
		return new ProvisioningConfiguration(RequestedProvisioningTask.strings(records.get(0).get("pc")));
	}

	/** valid when the type is known and a handler class is named */
	public boolean isValid(String action) {
		String classname = getClassName(action);
		return getType(action) != null && classname != null && !classname.isBlank();
	}

	public ProvisioningType getType(String action) {
		return ProvisioningType.fromString(properties.get("type"));
	}

	public String getClassName(String action) {
		return properties.get("class");
	}

	/** all properties of the configuration, handed to the task handler */
	public HashMap<String, String> getProperties(String action) {
		return new HashMap<String, String>(properties);
	}
}
