// Stands in for the gadget API library's GadgetAPIResponse: the answer of the other gadget. Its XML is
// <gadget>data...<status><type>success|error</type><code>..</code></status></gadget>; a file answer (DOWNLOAD)
// has no XML and succeeds when it was saved.
package de.melvinia.plugin.gadgetapi;

import de.melvinia.plugin.xml.XML;

import java.util.List;

import org.dom4j.Element;

public class GadgetAPIResponse {

	private final boolean success;
	private final Element root;

	GadgetAPIResponse(boolean success, Element root) {
		this.success = success;
		this.root = root;
	}

	public boolean wasSuccess() {
		return success;
	}

	/**
	 * what the other gadget answered: the gadgets wrap API answers in <response>, so the one element inside <response>
	 * (or <response> itself when it holds several); without that wrapper the one element appended, or all of them in
	 * a new <response>
	 */
	public XML getDataAsXML() {
		XML response = new XML("response");
		if (root == null) return response;
		List<Element> data = root.elements().stream().filter(e -> !e.getName().equals("status")).toList();
		if (data.size() == 1) {
			Element single = data.get(0);
			if (single.getName().equals("response") && single.elements().size() == 1) single = single.elements().get(0);
			return new XML(single.createCopy());
		}
		for (Element e : data) response.appendXML(new XML(e.createCopy()));
		return response;
	}
}
