// Stands in for the connector library's Connector: a connector's calls to the system gadget
// (reachable?, register its configuration, ask for its restart), handed on to the system gadget API
// client of the system stand-in.
package de.melvinia.connector.core;

import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.xml.XML;

import java.util.Map;

public class Connector {

	public static boolean checkStatus(String systemurl) {
		return DACSystem.checkComponentStatus(systemurl);
	}

	public static XML sendConfigurationRequest(String systemurl, String connectorid, Map<String, String> configuration) {
		return DACSystem.sendConfigurationRequest(systemurl, connectorid, configuration);
	}

	public static Boolean requestRestart(String systemurl, String connectorid, String protocol, String host, String port,
			String path) {
		return DACSystem.requestComponentRestart(systemurl, connectorid, protocol, host, port, path);
	}
}
