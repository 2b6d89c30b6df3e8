// Stands in for the provisioning extension's application data helper (library not in the tree): the
// applications (systems) of the system database and their provisioning configuration.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.xml.XML;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACProvisioningApplicationDataHelper {

	private static final Logger log = LogManager.getLogger(DACProvisioningApplicationDataHelper.class);

	private static final String RETURN = "OPTIONAL MATCH (a)-[:HAS_PROVISIONINGCONFIGURATION]->(pc:ProvisioningConfiguration) "
			+ "RETURN a.systemid AS systemid, a.name AS name, a.provisioningenabled AS provisioningenabled, "
			+ "pc.provisioningconfigurationid AS provisioningconfigurationid, pc.name AS provisioningconfigurationname, pc.type AS provisioningtype ORDER BY name";

	private final Graph database;

	DACProvisioningApplicationDataHelper(Graph database) {
		this.database = database;
	}

	/** applications whose name contains the text; the first 10 unless showall is "true" */
	public XML searchForApplication(String namelow, String showall) {
		return xml("MATCH (a:Application) WHERE toLower(a.name) CONTAINS $name " + RETURN + ("true".equalsIgnoreCase(showall) ? "" : " LIMIT 10"),
				Map.of("name", namelow == null ? "" : namelow));
	}

	/** the applications provisioning is enabled for */
	public XML getAllApplicationsForProvisioning() {
		return xml("MATCH (a:Application {provisioningenabled: 'true'}) " + RETURN, Map.of());
	}

	public XML getAllApplications() {
		return xml("MATCH (a:Application) " + RETURN, Map.of());
	}

	private XML xml(String statement, Map<String, Object> params) {
		try {
			return database.getXML(statement, "applications", "application", params);
		} catch (Exception e) {
			log.error("xml()...[ERROR]: " + e.getMessage());
			return new XML("applications");
		}
	}
}
