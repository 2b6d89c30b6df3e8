/*
 * Tests the XML wrapper: building elements, parsing strings and files, XPath and name queries,
 * XSLT transforms, paging, sorting and namespace removal. users() builds a users tree and names()
 * reads it back, so most assertions compare comma-joined names. Bad input, a missing file or a
 * query with no match returns a default XML whose element is named "noname" rather than null.
 */
package de.melvinia.plugin.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.melvinia.plugin.xml.exception.XMLException;

class XMLTest {

    /**
     * Text-output stylesheet that prints each users/user name followed by ";", so Bob and Ann give
     * "Bob;Ann;".
     */
    private static final String XSL_NAMES = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
	    + "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:for-each select=\"users/user\">"
	    + "<xsl:value-of select=\"name\"/>;</xsl:for-each></xsl:template></xsl:stylesheet>";

    /**
     * Appends one user per argument, in argument order, with id set to the lowercased name; for
     * example "Ann" gives id "ann" and name "Ann".
     */
    private static XML users(String... names) {
	XML xml = new XML("users");
	for (String n : names) {
	    XML user = new XML("user");
	    user.appendAttribute("id", n.toLowerCase());
	    user.appendNode("name", n);
	    xml.appendXML(user);
	}
	return xml;
    }

    /**
     * Joins the name child of every user node with commas, in the order findNodes returns them.
     */
    private static String names(XML xml) {
	return xml.findNodes("user").stream().map(u -> u.getValue("name")).collect(Collectors.joining(","));
    }

    @Test
    void buildsElementsWithAttributes() {
	XML xml = new XML("root");
	xml.appendNode("a", "1", XML.creatAttributeContainer("k", "v"));
	xml.appendNode("b", null);
	// A null value still produces the element, written as an empty pair <b></b> rather than <b/>.
	assertEquals("<root><a k=\"v\">1</a><b></b></root>", xml.toString());
    }

    @Test
    void parsesStringAndFallsBackToDefaultOnBadXml() {
	assertEquals("x", XML.staticFromString("<r><a>x</a></r>").getValue("a"));
	// Malformed input does not throw here but returns the default "noname" XML, whose toString is
	// expected to throw NullPointerException.
	XML bad = XML.staticFromString("<r><a>");
	assertEquals("noname", bad.getElement().getName());
	assertThrows(NullPointerException.class, bad::toString);
    }

    @Test
    void queriesByXPathAndName() {
	XML xml = users("Bob", "Ann", "Cid");
	assertEquals("Ann", xml.findNode("user[@id='ann']").getValue("name"));
	assertEquals(3, xml.findNodesByXPath("//user").size());
	assertEquals(3, xml.countNodes("user"));
	assertEquals(1, xml.findNodeWithText("Cid").size());
	// An id that matches nothing returns the default "noname" XML rather than null.
	assertEquals("noname", xml.findNode("user[@id='zed']").getElement().getName());
    }

    @Test
    void transformsWithStylesheetAndRejectsMissingIncludepath() throws Exception {
	XML xml = users("Bob", "Ann");
	assertEquals("Bob;Ann;", xml.transform(XSL_NAMES, "."));
	// An empty include path and an unparsable stylesheet must both end in XMLException.
	assertThrows(XMLException.class, () -> xml.transform(XSL_NAMES, ""));
	assertThrows(XMLException.class, () -> xml.transform("<xsl:stylesheet", "."));
    }

    @Test
    void writesAndReadsFile(@TempDir Path dir) {
	Path file = dir.resolve("u.xml");
	assertTrue(users("Bob", "Ann").toFileWithPath(file));
	assertEquals("Bob,Ann", names(XML.readFromFile(file.toFile())));
	assertEquals("Bob,Ann", names(XML.creatXMLFromFile(file.toString())));
	// A missing file returns the default "noname" XML rather than an exception.
	assertEquals("noname", XML.readFromFile(dir.resolve("missing.xml").toFile()).getElement().getName());
    }

    @Test
    void readsFileWithLineBreaksInTagsAndText(@TempDir Path dir) throws Exception {
	Path file = dir.resolve("u.xml");
	// Line breaks inside a start tag and inside text must parse, and the text keeps its newline.
	Files.writeString(file, "<users>\n<user\nid=\"ann\"><name>Ann\nLee</name></user>\n</users>\n");
	assertEquals("Ann\nLee", XML.creatXMLFromFile(file.toString()).findNode("user[@id='ann']").getValue("name"));
    }

    @Test
    void findsFromAChildWithoutDocumentThroughItsRoot() {
	// findNodes copies the users under a new "found" root; the expected count of 2 shows that
	// "found/user" reaches both users from one of them, through that root.
	assertEquals(2, users("Bob", "Ann").findNodes("user", "found").findNode("user").findNodesByXPath("found/user").size());
	assertEquals("Bob,Ann", names(users("Bob", "Ann").findNodes("user", "found").findNode("user").findNodes("found/user", "again")));
    }

    @Test
    void transformsAParsedXmlWithAStylesheetFile(@TempDir Path dir) throws Exception {
	Path xsl = dir.resolve("names.xsl");
	Files.writeString(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\">"
		+ "<names><xsl:for-each select=\"users/user\"><n><xsl:value-of select=\"name\"/></n></xsl:for-each></names></xsl:template></xsl:stylesheet>");
	// The XML built from another XML and a stylesheet path holds the transformed result, printed
	// without an XML declaration.
	assertEquals("<names><n>Bob</n><n>Ann</n></names>", new XML(users("Bob", "Ann"), xsl.toString()).toString());
    }

    @Test
    void removesTheNamespacesOfAllAttributes() {
	XML xml = XML.staticFromString("<a:user xmlns:a=\"urn:a\" a:id=\"ann\" a:role=\"clerk\"/>");
	xml.removeAllNamespaces();
	// Both the element and its attributes lose their prefixes, and the xmlns declaration is
	// dropped.
	assertEquals("<user id=\"ann\" role=\"clerk\"/>", xml.toString());
    }

    @Test
    void pagesAndNeedsPagesize() {
	XML xml = users("A", "B", "C", "D", "E");
	// Without a page size, getPage returns null.
	assertNull(xml.getPage(1));
	xml.setPagesize(2);
	// Five users with page size 2 give three pages: page 2 holds entries 3 and 4 (C, D), prevpage
	// is 1 and nextpage is 3.
	XML page = xml.getPage(2);
	assertEquals("C,D", names(page));
	assertEquals("3", page.findNode("page/pagecount").getText());
	assertEquals("1", page.findNode("page/prevpage").getText());
	assertEquals("3", page.findNode("page/nextpage").getText());
    }

    @Test
    void sortsByChildValue() {
	assertEquals("Ann,Bob,Cid", names(users("Bob", "Cid", "Ann").sort("user", "name")));
	// A third argument of true reverses the order to descending.
	assertEquals("Cid,Bob,Ann", names(users("Bob", "Cid", "Ann").sort("user", "name", true)));
	XML xml = users("Bob", "Cid", "Ann");
	// sortXML sorts in place, taking the order as "descending" and the data type as "text", and
	// reports success as true.
	assertTrue(xml.sortXML("users", "user", "name", "descending", "text"));
	assertEquals("Cid,Bob,Ann", names(xml));
	List<?> sorted = users("Bob", "Ann").sort("user/name");
	assertEquals(2, sorted.size());
    }
}
