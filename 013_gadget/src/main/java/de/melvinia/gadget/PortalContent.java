/*
 * Turns one content record into fields and parses its required authorizations. The ids
 * authenticated and validated_host map to the shared Authorization objects on Portal.gdSecurity,
 * any other id to a new Authorization. Attribute and parameter maps are set whole by the add
 * methods and handed out unchanged by the getters, while getXML writes back only the five plain
 * fields.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Content a content variation is made from, with its own attributes, parameters and the
 * authorizations needed to see it.
 */
public class PortalContent {
	GadgetRequest gdRequest = null;
	GadgetSession gdSession = null;

	String contentid;
	String name;
	String type;
	String tagname;
	String relateddata;
	/**
	 * Starts as an empty map, so the getter returns an empty map until a map is added.
	 */
	HashMap<String, String> hmContentAttributes = new HashMap<String, String>();
	HashMap<String, String> hmContentParameters = new HashMap<String, String>();
	private ArrayList<Authorization> requiredauthorizations = new ArrayList<Authorization>();

	/**
	 * Required authorizations are read as ids separated by ';'; empty ids are skipped.
	 */
	public PortalContent(GadgetRequest gdRequest, GadgetSession gdSession, XML xml) {
		this.gdRequest = gdRequest;
		this.gdSession = gdSession;

		contentid = xml.getValue("contentid");
		name = xml.getValue("name");
		type = xml.getValue("type");
		tagname = xml.getValue("tagname");
		relateddata = xml.getValue("relateddata");

		String authorizations = xml.getValue("requiredauthorizations");
		// For example, "authenticated;;admin" splits into "authenticated", "" and "admin", giving
		// two entries: the shared AUTHENTICATED object and a new Authorization("admin"). Ids are
		// not trimmed, so " admin" keeps its space.
		if (authorizations != null)
			for (String s : authorizations.split(";"))
				if (!s.equalsIgnoreCase(""))
					requiredauthorizations.add(getAuthorizationById(s));
	}

	/**
	 * Shared with PortalNavigationItem, so both read authorization ids the same way; the two known
	 * ids return the same object on every call.
	 */
	static Authorization getAuthorizationById(String authorizationid) {
		switch (authorizationid) {
		case "authenticated":
			return Portal.gdSecurity.authorization_AUTHENTICATED;
		case "validated_host":
			return Portal.gdSecurity.authorization_VALIDATED_HOST;
		default:
			return new Authorization(authorizationid);
		}
	}

	public String getContentid() {
		return contentid;
	}

	/**
	 * Attributes, parameters and authorizations are left out of the XML.
	 */
	public XML getXML() {
		XML xml = new XML("content");
		xml.appendNode("contentid", contentid);
		xml.appendNode("name", name);
		xml.appendNode("type", type);
		xml.appendNode("tagname", tagname);
		xml.appendNode("relateddata", relateddata);
		return xml;
	}

	public void addContentAttributes(HashMap<String, String> hmContentAttributes) {
		// Replaces the current map with the caller's instead of merging, so later changes to that
		// map show through getContentAttributes.
		this.hmContentAttributes = hmContentAttributes;
	}

	public HashMap<String, String> getContentAttributes() {
		return hmContentAttributes;
	}

	public void addContentParameters(HashMap<String, String> hmContentParameters) {
		// Replaces the map the same way as addContentAttributes.
		this.hmContentParameters = hmContentParameters;
	}

	public HashMap<String, String> getContentParameters() {
		return hmContentParameters;
	}

	public boolean hasRequiredAuthorizations() {
		// True as soon as one non-empty id was parsed.
		return requiredauthorizations.size() > 0;
	}

	public ArrayList<Authorization> getRequiredAuthorizations() {
		return requiredauthorizations;
	}
}
