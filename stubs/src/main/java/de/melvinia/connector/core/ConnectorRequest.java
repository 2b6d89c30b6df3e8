// Stands in for the connector library's ConnectorRequest: what a node/relation collection was asked
// for: its uniqueid, the node name and the parameters of the collector, given as
// <data><parameters><parameter><name>..</name><value>..</value></parameter>...</parameters></data>, or as the
// system's pages send a connection check or preview: <parameters><parameter name="..">value</parameter>...</parameters>.
// Given the decryption hash of the collect call, a parameter whose name holds "password" (stored
// encrypted, e.g. ldappassword) is decrypted with plugin.security; a value that does not decrypt
// with the hash is taken as it is given.
package de.melvinia.connector.core;

import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;

public class ConnectorRequest {

	private final String uniqueid;
	private final String nodename;
	private final HashMap<String, String> parameters = new HashMap<>();

	public ConnectorRequest(String uniqueid, String nodename, String xmlstring) {
		this(uniqueid, nodename, xmlstring, null);
	}

	ConnectorRequest(String uniqueid, String nodename, String xmlstring, String decryptionhash) {
		this.uniqueid = uniqueid;
		this.nodename = nodename;
		if (xmlstring != null && !xmlstring.isBlank()) {
			for (XML parameter : XML.staticFromString(xmlstring).findNodesByXPath("//parameters/parameter")) {
				String name = parameter.getValue("name") != null ? parameter.getValue("name") : parameter.getAttribute("name");
				if (name != null && !name.isEmpty()) {
					String value = parameter.getValue("value") != null ? parameter.getValue("value") : parameter.getText();
					if (value != null && !value.isEmpty() && decryptionhash != null && !decryptionhash.isEmpty()
							&& name.toLowerCase().contains("password")) {
						try {
							value = Encryption.decrypt(value, decryptionhash);
						} catch (IllegalArgumentException e) {
							// not encrypted with this hash: the value as given
						}
					}
					parameters.put(name, value == null ? "" : value);
				}
			}
		}
	}

	public String getUniqueid() {
		return uniqueid;
	}

	public String getNodename() {
		return nodename;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public HashMap<String, String> getParameters() {
		return new HashMap<>(parameters);
	}
}
