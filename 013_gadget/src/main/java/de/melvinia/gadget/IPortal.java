package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

/**
 * Portal row of the system database: its id and the version of its data.
 */
public class IPortal {

	String portalid;
	String version;

	/**
	 * Built from one portal record; an empty record gives a portal with a null id.
	 */
	public IPortal(XML xml) {
		this.portalid = xml.getValue("portalid");
		this.version = xml.getValue("version");
	}

	public String getId() {
		return portalid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Replaces the gadget markers in a content value with the values of the session, the same
	 * markers the response handler replaces in the page stylesheet.
	 */
	public static String replaceToken(GadgetSession gdSession, String value) {
		if (value == null)
			return null;
		// Markers are replaced in this order. A replaced value that contains a later marker gets
		// that marker replaced as well.
		value = replace(value, "<!--GADGET:ENCODING-->", Gadget.encoding);
		value = replace(value, "<!--GADGET:PATH-->", Gadget.PATH);
		value = replace(value, "<!--GADGET:LANGUAGE-->", gdSession.getLanguage());
		value = replace(value, "<!--GADGET:CONTENTID-->", gdSession.getContentid());
		value = replace(value, "<!--GADGET:CONTAINERID-->", gdSession.getContainerid());
		return value;
	}

	private static String replace(String value, String token, String replacement) {
		// A null value leaves the marker in place. String.replace would throw on a null
		// replacement.
		if (replacement == null)
			return value;
		return value.replace(token, replacement);
	}
}
