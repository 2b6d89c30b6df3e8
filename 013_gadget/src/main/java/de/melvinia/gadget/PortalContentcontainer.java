/*
 * Represents one content container and the content variations it offers. getRenderstylesheet turns
 * the current request parameters into an inchorus-content fragment whose command is getContent,
 * tagged with this container's id. The XML methods fetch variations through ProxyDataHandler, keep
 * those the session is authorized for, and render each one with its attributes and parameters. The
 * customize methods move the current user between the shared variation list and a personal copy.
 * isCustomizedByCurrentUser detects that copy, which decides which list getContentvariationsXML
 * reads.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PortalContentcontainer {
	GadgetRequest gdRequest = null;
	GadgetSession gdSession = null;

	String contentcontainerid;
	String name;
	String renderstylefile;
	String renderstylesheet;

	/**
	 * This constructor leaves renderstylesheet null; only the XML constructor fills it.
	 */
	public PortalContentcontainer(GadgetRequest gdRequest,
			GadgetSession gdSession, String contentcontainerid, String name,
			String renderstylefile) {
		this.gdRequest = gdRequest;
		this.gdSession = gdSession;

		this.contentcontainerid = contentcontainerid;
		this.name = name;
		this.renderstylefile = renderstylefile;
	}

	public PortalContentcontainer(GadgetRequest gdRequest,
			GadgetSession gdSession, XML xml) {
		this.gdRequest = gdRequest;
		this.gdSession = gdSession;

		contentcontainerid = xml.getValue("contentcontainerid");
		name = xml.getValue("name");
		renderstylefile = xml.getValue("renderstylefile");
		renderstylesheet = xml.getValue("renderstylesheet");

	}

	// Escapes request text for a JSON string inside the XSL fragment
	private static String escapeParameter(String text) {
		if (text == null)
			return null;
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again. & is replaced before < and > so that their entities keep a single &. For
		// example, a"<b becomes a\"&lt;b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public String getRenderstylesheet() {
		HashMap<String, String> hmParameters = gdRequest
				.getParameterAsHashmap();

		String parameterstring = "";

		Iterator<Map.Entry<String, String>> it = hmParameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			String name = escapeParameter(pair.getKey());
			String value = escapeParameter(pair.getValue());
			// Each request parameter becomes one object with a pp_-prefixed key and a trailing
			// comma. The contentcontainerid object appended below closes the list, so a=1 for
			// container 7 gives [{"pp_a":"1"},{"contentcontainerid":"7"}].
			parameterstring = parameterstring + "{\"pp_" + name + "\":\""
					+ value + "\"},";
		}

		gdRequest.log.debug("...getRenderstylesheet() ... parameterstring: "
				+ parameterstring);

		String stylefile = "contentcontainer-default";
		// A null or empty renderstylefile falls back to contentcontainer-default.
		if ((renderstylefile != null) && !(renderstylefile.equalsIgnoreCase("")))
			stylefile = renderstylefile;

		String style = "<inchorus-content>"
				+ "\t\t\t<xsl:attribute name='id'>contentcontainer-"
				+ contentcontainerid
				+ "</xsl:attribute>\r\n"
				+ "\t\t\t<xsl:attribute name=\"class\">inc-contentcontainer</xsl:attribute>\r\n"
				+ "\t\t\t<xsl:attribute name=\"loglevel\">info</xsl:attribute>\r\n"
				+ "\t\t\t<xsl:attribute name=\"hascontentfile\">true</xsl:attribute>\r\n"
				+ "\t\t\t<xsl:attribute name=\"alternativecontentfile\">"
				+ stylefile
				+ "</xsl:attribute>\r\n"
				+ "\t\t\t<xsl:attribute name=\"command\">getContent</xsl:attribute>"
				+ "<xsl:attribute name=\"parameters\">[" + parameterstring
				+ "{\"contentcontainerid\":\"" + contentcontainerid
				+ "\"}]</xsl:attribute>" + "</inchorus-content>";

		return style;
	}

	public boolean isCustomizedByCurrentUser() {
		// Requires a PortalUser stored under portaluser in the session. Without one, reading
		// userid throws a NullPointerException.
		PortalUser currentuser = (PortalUser) gdSession
				.getParameterFromSession("portaluser");

		return ProxyDataHandler.isContentContainerCustomizedByUser(
				Portal.portalid, currentuser.userid, contentcontainerid);
	}

	public XML getContentvariationsXML() {
		ArrayList<PortalContentVariation> portalcontentvariations = null;
		// A user who has customized this container reads their personal copies; everyone else
		// reads the shared list.
		if (!isCustomizedByCurrentUser())
			portalcontentvariations = ProxyDataHandler
					.getContentVariationsByContentContainerid(gdRequest,
							gdSession, Portal.portalid, contentcontainerid);
		else
			portalcontentvariations = ProxyDataHandler
					.getContentVariationsByContentContaineridForUser(
							gdRequest, gdSession, Portal.portalid,
							contentcontainerid);

		XML xmlContentvariations = new XML("contentvariations");

		ArrayList<Authorization> lGrantedAuthorizations = gdSession
				.getGrantedAuthorizations();

		for (int i = 0; i < portalcontentvariations.size(); i++) {
			PortalContentVariation portalcontentvaration = portalcontentvariations
					.get(i);

			ArrayList<Authorization> lRequiredAuthorizations = portalcontentvaration
					.getRequiredAuthorizations();
			// Variations whose required authorizations are not covered by the session's granted
			// ones are left out. Each kept variation is rendered with getXML, followed by its
			// attributes and then its parameters.
			if (GadgetSecurity.isAuthorized(lGrantedAuthorizations,
					lRequiredAuthorizations)) {
				// ...yes, this variation is okay
				XML xmlContentvariation = portalcontentvaration.getXML();
				xmlContentvariation.appendXML(portalcontentvaration
						.getContentAttributesAsXML());
				xmlContentvariation.appendXML(portalcontentvaration
						.getContentParametersAsXML());

				xmlContentvariations.appendXML(xmlContentvariation);
			}
		}

		return xmlContentvariations;
	}

	/**
	 * Filters and renders like getContentvariationsXML, but reads the containable variations for
	 * this container and ignores user customization.
	 */
	public XML getContainableContentvariationsXML() {
		ArrayList<PortalContentVariation> portalcontentvariations = null;
		portalcontentvariations = ProxyDataHandler
				.getContainableContentVariationsByContentContainerid(gdRequest,
						gdSession, Portal.portalid, contentcontainerid);

		XML xmlContentvariations = new XML("contentvariations");

		ArrayList<Authorization> lGrantedAuthorizations = gdSession
				.getGrantedAuthorizations();

		for (int i = 0; i < portalcontentvariations.size(); i++) {
			PortalContentVariation portalcontentvaration = portalcontentvariations
					.get(i);

			ArrayList<Authorization> lRequiredAuthorizations = portalcontentvaration
					.getRequiredAuthorizations();
			if (GadgetSecurity.isAuthorized(lGrantedAuthorizations,
					lRequiredAuthorizations)) {
				// ...yes, this variation is okay
				XML xmlContentvariation = portalcontentvaration.getXML();
				xmlContentvariation.appendXML(portalcontentvaration
						.getContentAttributesAsXML());
				xmlContentvariation.appendXML(portalcontentvaration
						.getContentParametersAsXML());

				xmlContentvariations.appendXML(xmlContentvariation);
			}
		}

		return xmlContentvariations;
	}

	/**
	 * Clones the variations before recording the customization. Only the second call's result is
	 * returned, so a false from the clone step is not passed on.
	 */
	public Boolean customizeForCurrentUser() {
		// First: Clone all contentvariation (real copy in the database)
		Boolean success = ProxyDataHandler.cloneContentVariationsForUser(
				gdRequest, gdSession, Portal.portalid, contentcontainerid);

		// Second: transfer list of contentvariations from general to current
		// user for the current contentcontainer
		success = ProxyDataHandler.addCustomizationToContainerForUser(
				gdRequest, gdSession, Portal.portalid, contentcontainerid);

		return success;
	}

	public Boolean removeCustomizationForCurrentUser() {
		// First: Delete all cloned Contentvariations for user...
		Boolean success = ProxyDataHandler
				.removeContentVariationsFromContainerForUser(gdRequest,
						gdSession, Portal.portalid, contentcontainerid);

		// Second: Remove also list of contentvariations user specific
		success = ProxyDataHandler
				.removeCustomizationFromContainerForUser(gdRequest,
						gdSession, Portal.portalid, contentcontainerid);

		return success;
	}

	public String addNewContentVariationToContainerForUser(
			GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse, String portalid,
			String contentvariationid) {

		// The request and session parameters shadow the fields, so the ones passed in reach
		// ProxyDataHandler. The portal id sent is Portal.portalid.
		return ProxyDataHandler.addNewContentVariationToContainerForUser(
				gdRequest, gdSession, Portal.portalid, contentcontainerid,
				contentvariationid);
	}

	public Boolean removeContentVariationFromContainerForUser(
			GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse, String portalid,
			String contentvariationid) {
		// Handles its arguments like addNewContentVariationToContainerForUser, removing the given
		// variation from this container for the current user.
		return ProxyDataHandler.removeContentVariationFromContainerForUser(
				gdRequest, gdSession, Portal.portalid, contentcontainerid,
				contentvariationid);
	}
}
