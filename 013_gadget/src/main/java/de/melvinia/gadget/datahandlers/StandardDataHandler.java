/*
 * StandardDataHandler serves as a fixed, in-memory portal data source: only getPortalPages returns
 * real data, building two pages that each carry an inline XSLT render stylesheet plus the
 * authorization and authentication ids they require. Every other lookup, create, update,
 * customization and connection method returns null or false, or does nothing, whatever arguments
 * it gets. The class has no fields, so nothing is stored between calls and no call order is
 * needed. Each call to getPortalPages rebuilds its pages from scratch.
 */
package de.melvinia.gadget.datahandlers;

import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.IPortal;
import de.melvinia.gadget.PortalContent;
import de.melvinia.gadget.PortalContentAttribute;
import de.melvinia.gadget.PortalContentParameter;
import de.melvinia.gadget.PortalContentVariation;
import de.melvinia.gadget.PortalContentcontainer;
import de.melvinia.gadget.PortalDatahandler;
import de.melvinia.gadget.PortalNavigationContainer;
import de.melvinia.gadget.PortalNavigationItem;
import de.melvinia.gadget.PortalPage;
import de.melvinia.gadget.PortalUser;

import java.util.ArrayList;
import java.util.HashMap;

public class StandardDataHandler implements PortalDatahandler {

	/**
	 * Ignores portalid and always returns the same two pages in this order: index (id "1", path
	 * "/index.html") and test (id "2", path "/test.html"). Every call creates new PortalPage
	 * objects rather than reusing cached ones.
	 */
	@Override
	public ArrayList<PortalPage> getPortalPages(String portalid) {
		// A new list per call means a caller that adds or removes pages changes only its own copy,
		// not what later calls return.
		ArrayList<PortalPage> portalpages = new ArrayList<PortalPage>();

		// indexpage
		PortalPage ppIndex = new PortalPage("1", "index", "/index.html");
		// XSLT 1.0 stylesheet whose template matches the "data" element and emits a full HTML
		// page. The GADGET:ENCODING and GADGET:LANGUAGE comment markers sit inside attribute
		// values and are not replaced by this method. $gadgetname is never declared in this
		// string, so XSLT can only resolve it through one of the included stylesheets. In the
		// head, the inline script loads the IE11 webcomponents bundle when the user agent contains
		// "MSIE " or matches Trident with rv:11, and the standard bundle otherwise. The body holds
		// only a PORTAL:CONTENTCONTAINER marker naming container id 1.
		String renderstyleindex = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"html\" encoding=\"<!--GADGET:ENCODING-->\" /><xsl:include href=\"<!--GADGET:LANGUAGE-->/language.xsl\" /><xsl:include href=\"<!--GADGET:LANGUAGE-->/language-webcomponents.xsl\" /><xsl:include href=\"gadget_variables.xsl\" /><xsl:template match=\"data\"><html>\r\n" + 
				"\t\t\t<head>\r\n" + 
				"\t\t\t\t<title>\r\n" + 
				"\t\t\t\t\t<xsl:value-of select=\"$gadgetname\" />\r\n" + 
				"\t\t\t\t</title>\r\n" + 
				"\t\t\t\t<!-- jquery -->\r\n" + 
				"\t\t\t\t<script src=\"inc/js/jquery/jquery.js\" type=\"text/javascript\"/>\r\n" + 
				"\t\t\t\r\n" + 
				"\t\t\t\t<!-- inchorus standard -->\t\r\n" + 
				"\t\t\t\t<script src=\"inc/js/inchorus/inchorus.gadget.js\" type=\"text/javascript\"/>\r\n" + 
				"\t\t\t\t<link media=\"screen\" rel=\"stylesheet\" type=\"text/css\" href=\"inc/css/inchorus/inchorus.gadget.css\" />\r\n" + 
				"\t\t\t\r\n" + 
				"\t\t\t\t<!-- webcomponents in dependency of browser -->\r\n" + 
				"\t\t\t\t<script type=\"text/javascript\" src=\"inc/js/webcomponents/polyfills/webcomponents-loader.js\"></script>\r\n" + 
				"\t\t\t\t<script>\r\n" + 
				"\t\t\t\t\tvar ua = window.navigator.userAgent;\r\n" + 
				"\t\t\t\t\tvar msie = ua.indexOf(\"MSIE \");\r\n" + 
				"\t\t\t\t\tvar script = 'inc/js/webcomponents/inchorus-webcomponents.js';\r\n" + 
				"\t\t\t\t\tif (msie > 0 || !!navigator.userAgent.match(/Trident.*rv\\:11\\./)) {\r\n" + 
				"\t\t\t\t\t\tscript = 'inc/js/webcomponents/inchorus-webcomponents-ie11.js';\r\n" + 
				"\t\t\t\t\t}\r\n" + 
				"\t\t\t\t\tvar s = document.createElement('script');\r\n" + 
				"\t            \ts.src = script;\r\n" + 
				"\t            \tdocument.head.appendChild(s);\r\n" + 
				"\t\t\t\t</script>\r\n" + 
				"\t\t\t\t\r\n" + 
				"\t\t\t\t<script src=\"inc/js/inchorus.{$gadgetname}.js\" type=\"text/javascript\"/>\r\n" + 
				"\t\t\t\t<link media=\"screen\" rel=\"stylesheet\" type=\"text/css\" href=\"inc/css/inchorus.{$gadgetname}.css\" />\r\n" + 
				"\t\t\t\t\t\r\n" + 
				"\t\t\t</head>\r\n" + 
				"\t\t\t<body><!--PORTAL:CONTENTCONTAINER:ID:1:My First contentcontainer -->" + 
				"\t\t\t</body>\r\n" + 
				"\t\t</html>\r\n" + 
				"\t</xsl:template>\r\n" + 
				"</xsl:stylesheet>";
		// The stylesheet is stored on the page as text; no parsing or validation happens here, so
		// XML errors in the string only appear when something later transforms with it.
		ppIndex.setRenderstylesheet(renderstyleindex);
		// Access to the index page is tied to the authorization id "authenticated" and the single
		// authentication id "FORM".
		ppIndex.addRequiredAuthorizationById("authenticated");
		ppIndex.addRequiredAuthenticationById("FORM");
		portalpages.add(ppIndex);
		// testpage
		PortalPage ppTest = new PortalPage("2", "test", "/test.html");
		// Identical to the index stylesheet except that the body holds the literal text "Test"
		// instead of a content container marker. Any change to the shared head markup has to be
		// made in both strings to keep the pages alike.
		String renderstyletest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"html\" encoding=\"<!--GADGET:ENCODING-->\" /><xsl:include href=\"<!--GADGET:LANGUAGE-->/language.xsl\" /><xsl:include href=\"<!--GADGET:LANGUAGE-->/language-webcomponents.xsl\" /><xsl:include href=\"gadget_variables.xsl\" /><xsl:template match=\"data\"><html>\r\n" + 
				"\t\t\t<head>\r\n" + 
				"\t\t\t\t<title>\r\n" + 
				"\t\t\t\t\t<xsl:value-of select=\"$gadgetname\" />\r\n" + 
				"\t\t\t\t</title>\r\n" + 
				"\t\t\t\t<!-- jquery -->\r\n" + 
				"\t\t\t\t<script src=\"inc/js/jquery/jquery.js\" type=\"text/javascript\"/>\r\n" + 
				"\t\t\t\r\n" + 
				"\t\t\t\t<!-- inchorus standard -->\t\r\n" + 
				"\t\t\t\t<script src=\"inc/js/inchorus/inchorus.gadget.js\" type=\"text/javascript\"/>\r\n" + 
				"\t\t\t\t<link media=\"screen\" rel=\"stylesheet\" type=\"text/css\" href=\"inc/css/inchorus/inchorus.gadget.css\" />\r\n" + 
				"\t\t\t\r\n" + 
				"\t\t\t\t<!-- webcomponents in dependency of browser -->\r\n" + 
				"\t\t\t\t<script type=\"text/javascript\" src=\"inc/js/webcomponents/polyfills/webcomponents-loader.js\"></script>\r\n" + 
				"\t\t\t\t<script>\r\n" + 
				"\t\t\t\t\tvar ua = window.navigator.userAgent;\r\n" + 
				"\t\t\t\t\tvar msie = ua.indexOf(\"MSIE \");\r\n" + 
				"\t\t\t\t\tvar script = 'inc/js/webcomponents/inchorus-webcomponents.js';\r\n" + 
				"\t\t\t\t\tif (msie > 0 || !!navigator.userAgent.match(/Trident.*rv\\:11\\./)) {\r\n" + 
				"\t\t\t\t\t\tscript = 'inc/js/webcomponents/inchorus-webcomponents-ie11.js';\r\n" + 
				"\t\t\t\t\t}\r\n" + 
				"\t\t\t\t\tvar s = document.createElement('script');\r\n" + 
				"\t            \ts.src = script;\r\n" + 
				"\t            \tdocument.head.appendChild(s);\r\n" + 
				"\t\t\t\t</script>\r\n" + 
				"\t\t\t\t\r\n" + 
				"\t\t\t\t<script src=\"inc/js/inchorus.{$gadgetname}.js\" type=\"text/javascript\"/>\r\n" + 
				"\t\t\t\t<link media=\"screen\" rel=\"stylesheet\" type=\"text/css\" href=\"inc/css/inchorus.{$gadgetname}.css\" />\r\n" + 
				"\t\t\t\t\t\r\n" + 
				"\t\t\t</head>\r\n" + 
				"\t\t\t<body>Test" + 
				"\t\t\t</body>\r\n" + 
				"\t\t</html>\r\n" + 
				"\t</xsl:template>\r\n" + 
				"</xsl:stylesheet>";
		ppTest.setRenderstylesheet(renderstyletest);
		ppTest.addRequiredAuthorizationById("authenticated");
		ppTest.addRequiredAuthenticationById("FORM");
		// The test page lists two authentication ids, FORM then BASIC, in that order, whereas the
		// index page lists only FORM. How several ids combine is decided by whatever reads them
		// from PortalPage.
		ppTest.addRequiredAuthenticationById("BASIC");
		portalpages.add(ppTest);
		// The returned list always has exactly two entries; portalid plays no part in which pages
		// come back.
		return portalpages;
	}

	@Override
	public IPortal getPortalById(String portalid) {
		// No portal object is ever returned, so callers of this handler get null for any portalid.
		return null;
	}

	@Override
	public PortalContentcontainer getContentContainerById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse ptResponse,
			String portalid, String contentcontainerid) throws Exception {
		// Always null, so no content container can be resolved through this handler, whatever the
		// ids.
		return null;
	}

	@Override
	public PortalUser getUserByCredentials(String portalid, String username, String encryptedpassword) throws Exception {
		// Returns null for any username and password, so a login that relies on this handler finds
		// no user.
		return null;
	}

	@Override
	public PortalUser getUserByUsername(String portalid, String username) throws Exception {
		return null;
	}

	@Override
	public IPortal createPortal(String portalid) throws Exception {
		return null;
	}

	@Override
	public IPortal updatePortal(String portalid, String sourceversion) throws Exception {
		return null;
	}

	@Override
	public ArrayList<PortalContentVariation> getContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession,
			String portalid, String contentcontainerid) throws Exception {
		// List- and map-returning methods here give null rather than an empty collection; a caller
		// that iterates the result without a null check would throw NullPointerException.
		return null;
	}

	@Override
	public HashMap<String, String> getContentParametersByContentid(GadgetRequest gdRequest, GadgetSession gdSession, String contentid)
			throws Exception {
		return null;
	}

	@Override
	public ArrayList<PortalContentParameter> getContentParametersByContentidForUser(GadgetRequest gdRequest, GadgetSession gdSession,
			String contentid) throws Exception {
		return null;
	}

	@Override
	public HashMap<String, String> getContentAttributesByContentid(GadgetRequest gdRequest, GadgetSession gdSession, String contentid)
			throws Exception {
		return null;
	}

	@Override
	public ArrayList<PortalContentAttribute> getContentAttributesByContentidForUser(GadgetRequest gdRequest, GadgetSession gdSession,
			String contentid) throws Exception {
		return null;
	}

	@Override
	public ArrayList<PortalNavigationItem> getNavigationItemsByNavigationContainerid(GadgetRequest gdRequest, GadgetSession gdSession,
			String portalid, String navigationcontainerid) throws Exception {
		return null;
	}

	@Override
	public PortalNavigationContainer getNavigationContainerById(GadgetRequest gdRequest, GadgetSession gdSession, String portalid,
			String navigationcontainerid) throws Exception {
		return null;
	}

	@Override
	public PortalNavigationContainer getChildNavigationContainerByNavigationItemId(GadgetRequest gdRequest, GadgetSession gdSession,
			String portalid, String navigationcontainerid) throws Exception {
		return null;
	}

	@Override
	public boolean isContentContainerCustomizedByUser(String portalid, String userid, String contentcontainerid) throws Exception {
		return false;
	}

	@Override
	public PortalContent getContentByContentVariationid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid,
			String contentvariationid) throws Exception {
		return null;
	}

	@Override
	public ArrayList<PortalContentVariation> getContainableContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession,
			String portalid, String contentcontainerid) throws Exception {
		return null;
	}

	@Override
	public Boolean cloneContentVariationsForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
		return null;
	}

	@Override
	public Boolean removeContentVariationsFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid)
			throws Exception {
		return null;
	}

	@Override
	public Boolean removeCustomizationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
		return null;
	}

	@Override
	public Boolean addCustomizationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
		return null;
	}

	@Override
	public ArrayList<PortalContentVariation> getContentVariationsByContentContaineridForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid,
			String contentcontainerid) throws Exception {
		return null;
	}

	@Override
	public String addNewContentVariationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid)
			throws Exception {
		// Returns null instead of an id, so no new content variation id is ever produced.
		return null;
	}

	@Override
	public PortalContentVariation getContentVariationById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String portalid,
			String contentvariationid) throws Exception {
		return null;
	}

	@Override
	public Boolean createPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String name, String value)
			throws Exception {
		// Nothing is stored; name and value are discarded and the result is null.
		return null;
	}

	@Override
	public Boolean createPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String name, String value)
			throws Exception {
		return null;
	}

	@Override
	public Boolean removeContentVariationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid)
			throws Exception {
		return null;
	}

	@Override
	public Boolean isContentVariationCustomizedByUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid,
			String contentvariationid) throws Exception {
		return null;
	}

	@Override
	public Boolean setPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String key, String value) throws Exception {
		return null;
	}

	@Override
	public Boolean setPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String key, String value) throws Exception {
		return null;
	}

	@Override
	public HashMap<String, String> getContentAttributesByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession, String contentvariationid) throws Exception {
		return null;
	}

	@Override
	public HashMap<String, String> getContentParametersByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession, String contentvariationid) throws Exception {
		return null;
	}

	@Override
	public boolean isConnected(Object systemdb) throws Exception {
		return false;
	}

	@Override
	public Object connect(String systemdbhost, String systemdbport, String systemdbuser, String systemdbpassword) throws Exception {
		return null;
	}

	@Override
	public Boolean destroy(Object systemdb) throws Exception {
		return null;
	}

	@Override
	public boolean hasSubPage(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid, String pageid) {
		return false;
	}

	@Override
	public void setPortalVersion(String portalid, String version) throws Exception {

	}
}
