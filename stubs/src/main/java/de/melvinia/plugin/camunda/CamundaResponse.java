// Stands in for the Camunda plugin's CamundaResponse: the outcome of one call on the engine, its data as XML in the
// shape of the Camunda REST answer (<response> holding one element per returned object, each field a child element).
package de.melvinia.plugin.camunda;

import de.melvinia.plugin.xml.XML;

public class CamundaResponse {

	private final boolean success;
	private final XML xml;

	CamundaResponse(boolean success, XML xml) {
		this.success = success;
		this.xml = xml;
	}

	public boolean wasSuccess() {
		return success;
	}

	public XML getXML() {
		return xml;
	}
}
