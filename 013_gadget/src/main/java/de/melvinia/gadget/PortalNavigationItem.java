/*
 * Turns one navigation item record into fields and parses its required authorizations through
 * PortalContent.getAuthorizationById, so the ids follow the same rules as for content. A container
 * item names the child navigation container it opens, and the child item count is kept as text.
 * getXML writes all eight plain fields back.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;

/**
 * Entry of a navigation container: a page, or a container that opens a child navigation
 * container, shown only to sessions holding its required authorizations.
 */
public class PortalNavigationItem {
	GadgetRequest gdRequest = null;
	GadgetSession gdSession = null;

	String navigationitemid;
	String childnavigationcontainerid;
	String name;
	String description;
	String type;
	String relatedobjectid;
	String relateddata;
	String childitemcount;
	private ArrayList<Authorization> requiredauthorizations = new ArrayList<Authorization>();

	/**
	 * Required authorizations are read as ids separated by ';'; empty ids are skipped.
	 */
	public PortalNavigationItem(GadgetRequest gdRequest, GadgetSession gdSession, XML xml) {
		this.gdRequest = gdRequest;
		this.gdSession = gdSession;

		navigationitemid = xml.getValue("navigationitemid");
		childnavigationcontainerid = xml.getValue("childnavigationcontainerid");
		name = xml.getValue("name");
		description = xml.getValue("description");
		type = xml.getValue("type");
		relatedobjectid = xml.getValue("relatedobjectid");
		relateddata = xml.getValue("relateddata");
		childitemcount = xml.getValue("childitemcount");

		String authorizations = xml.getValue("requiredauthorizations");
		// Same parsing as in PortalContent: a null value leaves the list empty, and empty ids
		// between semicolons are skipped.
		if (authorizations != null)
			for (String s : authorizations.split(";"))
				if (!s.equalsIgnoreCase(""))
					requiredauthorizations.add(PortalContent.getAuthorizationById(s));
	}

	public String getType() {
		return type;
	}

	public String getRelatedobjectid() {
		return relatedobjectid;
	}

	public String getChildnavigationcontainerid() {
		return childnavigationcontainerid;
	}

	public ArrayList<Authorization> getRequiredAuthorizations() {
		return requiredauthorizations;
	}

	/**
	 * Writes childnavigationcontainerid after relateddata and childitemcount last; the
	 * authorizations are left out.
	 */
	public XML getXML() {
		XML xml = new XML("navigationitem");
		xml.appendNode("navigationitemid", navigationitemid);
		xml.appendNode("name", name);
		xml.appendNode("description", description);
		xml.appendNode("type", type);
		xml.appendNode("relatedobjectid", relatedobjectid);
		xml.appendNode("relateddata", relateddata);
		xml.appendNode("childnavigationcontainerid", childnavigationcontainerid);
		xml.appendNode("childitemcount", childitemcount);
		return xml;
	}
}
