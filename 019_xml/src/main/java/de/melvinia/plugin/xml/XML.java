package de.melvinia.plugin.xml;

import de.melvinia.plugin.xml.base.DataType;
import de.melvinia.plugin.xml.base.GuHNodeComparator;
import de.melvinia.plugin.xml.base.PagingInfoXML;
import de.melvinia.plugin.xml.exception.ExceptionReasons;
import de.melvinia.plugin.xml.exception.XMLException;
import de.melvinia.plugin.xml.utils.GuHFilesUtiles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.IllegalAddException;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * XML Object to parse with dom4j
 *
 *
 */
public class XML {

    private static final String VALID_XML_STARTTAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /** The Constant DEFAULTNAME. */
    private static final String DEFAULTNAME = "noname";
    private Element document = null;
    private Long pagesize = -1L;
    private Long currentpage = 1L;
    private long startentry = 0;
    private long endentry = 0;
    private long pagecount = 0;
    private long startpage = 1;
    private long endpage = 1;
    private long nodecount = 0;
    private boolean hasnextpage = false;
    private boolean hasprevpage = false;
    private static final Logger LOG = LoggerFactory.getLogger(XML.class);

    /**
     * Instantiates a new XML
     * Construktor with name and value (default: name)
     *
     * @param name
     *            the name
     * @param value the value of the root Element
     */
    public XML(String name, String value) {
	try {
	    if (StringUtils.isEmpty(name)) {
		// Default for Construktor
		document = parseXMLText(checkValidXMLStart(DEFAULTNAME)).getRootElement();
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    if (value == null) {
		// Default for Construktor
		value = "";
	    }
	    // parse XML to check if is valid xml because of rootElement
	    document = parseXMLText(checkValidXMLStart(name)).getRootElement();
	    document.addText(value);
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Instantiates a new XML
     * Construktor with name (default: noname)
     * 
     * @param nameOrXML
     *            the name of the root Element or an XML string
     */
    public XML(String nameOrXML) {
	try {
	    if (StringUtils.isEmpty(nameOrXML)) {
		// Default for Construktor
		document = parseXMLText(checkValidXMLStart(DEFAULTNAME)).getRootElement();
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    document = parseXMLText(checkValidXMLStart(nameOrXML)).getRootElement();
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Constructor XML with Node (must be an Element)
     * 
     * @param node
     *            the node the root Element
     */
    public XML(Node node) {
	try {
	    if (node == null) {
		// Default for Construktor
		document = parseXMLText(checkValidXMLStart(DEFAULTNAME)).getRootElement();
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "node");
	    }
	    if (node instanceof Element) {
		document = (Element) node;
	    } else {
		throw new XMLException(ExceptionReasons.ERROR_ILLEGAL_ADD_NOT_ELEMENT, "node");
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Instantiates a new XML with Element as root Element
     * 
     * @param element
     *            the Element as root
     */
    public XML(Element element) {
	try {
	    if (element == null) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "element");
	    }
	    this.document = element;
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Instantiates a new XML with transformation
     * 
     * @param xml
     * @param stylesheet
     */
    public XML(@NonNull XML xml, String stylesheet) {
	try {
	    if (xml == null) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "xml");
	    }
	    this.document = xml.getElement();
	    this.transform(stylesheet);
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Instantiates a new XML with Document
     * 
     * @param document
     *            the Document with the root Element
     */
    public XML(Document document) {
	this.document = document.getRootElement();
    }

    /**
     * Instantiates a new XML with list of Elements
     * Construktor with name and list of childs
     *
     * @param name
     *            the name
     * @param elements
     *            list of childs
     */
    public XML(String name, List<Element> elements) {
	try {
	    if (elements == null) {
		document = DocumentHelper.createElement(DEFAULTNAME);
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "elements");
	    }
	    if (!elements.isEmpty()) {
		if (!StringUtils.isEmpty(name)) {
		    document = DocumentHelper.createElement(name);
		} else {
		    if (elements.iterator().next().getParent() != null
			    && elements.iterator().next().getParent().getName() != null) {
			document = DocumentHelper.createElement(elements.iterator().next().getParent().getName());
		    } else {
			document = DocumentHelper.createElement(DEFAULTNAME);
		    }
		}
		document.elements().addAll(elements);
	    } else {
		document = DocumentHelper.createElement(DEFAULTNAME);
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Instantiates a new XML
     * Construktor with List of Nodes to add to the new root Element
     * 
     * @param selectNodes
     *            the list of Nodes to add to the root Element
     * @param name
     *            the name of the root Element
     */
    public XML(List<Node> selectNodes, String name) {
	try {
	    if (StringUtils.isEmpty(name)) {
		document = DocumentHelper.createElement(DEFAULTNAME);
		selectNodes.forEach(p -> appendNodeCreateCopy(p));
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    document = DocumentHelper.createElement(name);
	    selectNodes.forEach(p -> appendNodeCreateCopy(p));
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Instantiates a new XML
     * Construktor with List of Nodes to add to Element
     * 
     * @param nodes
     *            the list of Nodes to add to the Element
     * @param element
     *            the Element
     */
    public XML(List<Node> nodes, Element element) {
	try {
	    if (element == null) {
		document = DocumentHelper.createElement(DEFAULTNAME);
		addAllNodesToElement(nodes, document);
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "elements");
	    }
	    document = element;
	    addAllNodesToElement(nodes, document);
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    private void addAllNodesToElement(List<Node> selectNodes, Element el) {
	if (selectNodes != null) {
	    if (!selectNodes.isEmpty()) {
		selectNodes.stream().forEach(p -> addNodeToElement(p, el));
	    }
	}
    }

    private static void addNodeToElement(Node node, Element el) {
	if (node != null) {
	    if (el != null) {
		if (node instanceof Element) {
		    el.add((Element) node);
		}
	    }
	}
    }

    private static Document parseXMLText(String text) throws DocumentException {
	SAXReader reader = new SAXReader();
	try {
	    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (SAXException e) {
	    throw new DocumentException(e.getMessage(), e);
	}
	return reader.read(new StringReader(text));
    }

    private String checkValidXMLStart(String xml) {
	if (!StringUtils.isEmpty(xml) && xml.startsWith("<?xml") && xml.contains("?>")) {
	    return xml;
	} else if (!StringUtils.isEmpty(xml) && xml.contains("<") && xml.contains(">")) {
	    return VALID_XML_STARTTAG + xml;
	} else {
	    return VALID_XML_STARTTAG + "<" + xml + "/>";
	}
    }

    /**
     * Gets the xml from String
     *
     * @param string
     *            the string
     * @return the xml from string
     */
    public XML fromString(@NonNull final String string) {
	XML xml = null;
	try {
	    try {
		document = parseXMLText(string).getRootElement();
		xml = this;
	    } catch (DocumentException e) {
		LOG.error(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED.detail(), e);
		throw new XMLException(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED, e);
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	    if (document != null) {
		xml = this;
	    } else {
		xml = creatDefaultXML();
	    }
	}
	return xml;
    }

    public static XML staticFromString(@NonNull final String string) {
	XML xml = null;
	try {
	    try {
		xml = new XML(parseXMLText(string));
	    } catch (DocumentException e) {
		LOG.error(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED.detail(), e);
		throw new XMLException(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED, e);
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	    xml = creatDefaultXML();
	}
	return xml;
    }

    public static XML fromFile(@NonNull File file) {
	return readFromFile(file);
    }

    /**
     * Reads XML from file.
     *
     * @param file
     *            the file
     * @return the xml
     */
    public static XML readFromFile(@NonNull File file) {
	XML xml = null;
	try {
	    if (file == null) {
		LOG.debug(ExceptionReasons.ERROR_GIVEN_XML_FILE.detail());
		throw new XMLException(ExceptionReasons.ERROR_GIVEN_XML_FILE, "file");
	    }
	    try (FileInputStream fi = new FileInputStream(file)) {
		xml = creatXMLFileInputStream(fi);
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	    xml = creatDefaultXML();
	}

	return xml;
    }

    /**
     * Create XML from the file at the given path
     * 
     * @param path
     * @return XML or Default XML
     */
    public static XML creatXMLFromFile(@NonNull String path) {
	String fromStream = "";
	try {
	    if (StringUtils.isEmpty(path)) {
		LOG.debug(ExceptionReasons.ERROR_GIVEN_XML_FILE.detail());
		throw new XMLException(ExceptionReasons.ERROR_GIVEN_XML_FILE, "path");
	    }
	    fromStream = readFileLineByLine(path);
	    return new XML(DEFAULTNAME).fromString(fromStream);
	} catch (OutOfMemoryError e) {
	    LOG.error(e.getMessage(), e);
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}

	return creatDefaultXML();
    }

    private static String readFileLineByLine(@NonNull String path) {
	StringBuilder stringBuilder = new StringBuilder();
	try (FileInputStream inputStream = new FileInputStream(path);
		Scanner sc = new Scanner(inputStream, "UTF-8")) {
	    while (sc.hasNextLine()) {
		String line = sc.nextLine();
		stringBuilder.append(line).append('\n');
	    }
	    // note that Scanner suppresses exceptions
	    if (sc.ioException() != null) {
		throw sc.ioException();
	    }
	} catch (FileNotFoundException e) {
	    LOG.error(e.getMessage(), e);
	} catch (IOException e) {
	    LOG.error(e.getMessage(), e);
	}
	return stringBuilder.toString();
    }

    public static XML creatXMLFileInputStream(@NonNull FileInputStream input) {
	XML xml = null;

	try {
	    xml = readFromInputStream(input);
	} catch (XMLException e) {
	    LOG.error(e.getMessage(), e);
	    xml = creatDefaultXML();
	}

	return xml;
    }

    /**
     * Reads the content of an input stream as String.
     *
     * @param input
     *            the input stream
     * @return the content
     */
    public static String readFromFileWithInputStream(@NonNull InputStream input) {
	String fromStream = "";

	try {
	    if (input == null) {
		LOG.debug(ExceptionReasons.ERROR_GIVEN_XML_FILE.detail());
		throw new XMLException(ExceptionReasons.ERROR_GIVEN_XML_FILE, "input");
	    }
	    try (InputStreamReader ir = new InputStreamReader(input, Charset.forName("UTF-8"));
		    BufferedReader br = new BufferedReader(ir)) {
		fromStream = br.lines().parallel().collect(Collectors.joining("\n"));
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}

	return fromStream;
    }

    /**
     * Read from input stream.
     *
     * @param input
     *            the input
     * @return the XML
     * @throws XMLException
     */
    public static XML readFromInputStream(InputStream input) throws XMLException {
	return staticFromString(readFromFileWithInputStream(input));
    }

    /**
     * Sets the value.
     */
    public boolean setValue(String xpath, String value) {
	List<Node> elementList = document.selectNodes(xpath);
	if (elementList != null) {
	    if (elementList.size() >= 1) {
		elementList.stream().forEach(p -> p.setText(value));
		return true;
	    }
	    LOG.warn(ExceptionReasons.ERROR_KNODES_SAME_NAME.detail());
	}
	return false;
    }

    /**
     * Sets the value text.
     *
     * @param text of the XML root Element
     */
    public void setText(String text) {
	if (document != null) {
	    document.setText(text);
	} else {
	    LOG.warn("No Root Element - cannot set text");
	}
    }

    /**
     * To file.
     *
     * @param file the File
     * @return true, if successful
     * @Deprecated please use toFileWithPath instead
     */
    @Deprecated
    public boolean toFile(File file) {
	try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(file.getPath()), Charset.forName("UTF-8"))) {
	    writer.write(this.toString());
	    return true;
	} catch (IOException e) {
	    LOG.error(e.getMessage(), e);
	    return false;
	}
    }

    /**
     * Write document to filesystem
     * 
     * @param filePath the to file path
     * @return true, if successful
     */
    public boolean toFileWithPath(Path filePath) {
	try (BufferedWriter writer = Files.newBufferedWriter(filePath, Charset.forName("UTF-8"))) {
	    writer.write(document.asXML());
	    return true;
	} catch (IOException e) {
	    LOG.error(e.getMessage(), e);
	    return false;
	}
    }

    /**
     * Append xml.
     *
     * @param xml
     *            the xml
     */
    public void appendXML(@NonNull XML xml) {
	try {
	    if (xml == null) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "xml");
	    }
	    if (xml.getElement().getName().equals(DEFAULTNAME)) {
		throw new XMLException(ExceptionReasons.ERROR_ILLEGAL_ADD_DEFAULT, DEFAULTNAME);
	    }
	    this.getElement().add(xml.getElement().createCopy());
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Append node with createCopy
     * 
     * @param node to add
     */
    public void appendNodeCreateCopy(Node node) {
	try {
	    if (node == null) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    try {
		if (node instanceof Element) {
		    Element newP = ((Element) node).createCopy();
		    newP.detach();
		    this.getElement().elements().add(newP);
		}
	    } catch (IllegalAddException e) {
		// case if Element is rootElement already
		LOG.error(e.getLocalizedMessage(), e.fillInStackTrace());
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Append node: createCopy and detach
     * 
     * @param node to add
     */
    public void appendNodeDetach(Node node) {
	try {
	    if (node == null) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    try {
		Element newP = ((Element) node).createCopy();
		newP.detach();
		this.getElement().add(newP);
	    } catch (IllegalAddException e) {
		// workaround: try to reset RootElement
		if (e.getLocalizedMessage()
			.contains("this Document as it already has a root element of") && node.getParent().nodeIterator()
				.hasNext()) {
		    node.getParent().elements().stream().forEach(p -> {
			p.detach();
			this.getElement().elements().add(p);
		    });
		}
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Append key value node.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void appendNode(String name, String value) {
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    this.getElement().addElement(name).addText((value) != null ? value : "");
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    /**
     * Append node with multiple Attributes
     * 
     * @param name      name of this node
     * @param value     text of this node
     * @param attribute list of Attributes
     */
    public void appendNode(@NonNull String name, String value, AttributeContainer... attribute) {
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    Element ele = this.getElement().addElement(name);
	    if (attribute != null && attribute.length > 0) {
		for (AttributeContainer s : attribute) {
		    ele.addAttribute(s.getKey(), s.getValue());
		}
	    }
	    ele.addText(value);
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
    }

    public static AttributeContainer creatAttributeContainer(String key, String value) {
	return new AttributeContainer(key, value);
    }

    /**
     * Gets the attribute
     * 
     * @param name of Attribute
     * @return the attribute
     */
    public String getAttribute(String name) {
	return this.getElement().attributeValue(name);
    }

    /**
     * Append Attribute to Element
     * 
     * @param name
     * @param value
     */
    public void appendAttribute(String name, String value) {
	this.getElement().addAttribute(name, value);
    }

    /**
     * Find node element.
     *
     * @param name
     *            the name
     * @return the list
     */
    public List<Element> findNodeElement(@NonNull final String name) {
	List<Element> elementList = new ArrayList<>();
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    elementList = parseElementsByName(getElement(), name);
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return elementList;
    }

    /**
     * Find node.
     *
     * @param xpathExpression
     *            the xpath expression
     * @return the xml
     */
    public XML findNode(@NonNull String xpathExpression) {
	try {
	    if (StringUtils.isEmpty(xpathExpression)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "xpathExpression");
	    }
	    if (getElement() != null) {
		List<Node> foundNodes = new ArrayList<>();
		if (!getElement().selectNodes(xpathExpression).isEmpty()) {
		    foundNodes = getElement().selectNodes(xpathExpression);
		} else {
		    if (getElement().getName().equals(xpathExpression)) {
			return this;
		    } else if (document.getDocument() != null) {
			foundNodes = document.getDocument().selectNodes(xpathExpression);
		    } else // from Child XPATH finds Parent
		    if (getElement().isRootElement()) {
			Document document = DocumentHelper.createDocument();
			document.setRootElement(this.document);
			foundNodes = document.selectNodes(xpathExpression);
		    } else { // choose root Element of childs...
			Element rootEl = searchRootElement(this.document);
			if (rootEl != null) {
			    Document document = DocumentHelper.createDocument();
			    document.setRootElement(rootEl);
			    foundNodes = document.selectNodes(xpathExpression);
			}
		    }
		}

		if (!foundNodes.isEmpty()) {
		    return new XML(foundNodes.iterator().next());
		} else {
		    return creatDefaultXML();
		}
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return creatDefaultXML();
    }

    /**
     * Search root element for xpath purpose
     * 
     * @param el Element to search root element
     * @return the root element
     */
    public static Element searchRootElement(Element el) {
	if (el.isRootElement()) {
	    return el;
	} else {
	    if (el.getParent() != null) {
		return searchRootElement(el.getParent());
	    } else {
		return el;
	    }
	}
    }

    /**
     * Creates a new Element
     * 
     * @param name
     * @param value
     * @return Element
     */
    public static Element createElement(String name, String value) {
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    if (StringUtils.isEmpty(value)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "value");
	    }
	    Element el = DocumentHelper.createElement(name);
	    el.setText(value);
	    return el;
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return null;
    }

    /**
     * Creates a new Element with Attributes
     * 
     * @param name
     * @param value
     * @param attribute
     * @return element
     */
    public static Element createElement(String name, String value, AttributeContainer... attribute) {
	Element ele = DocumentHelper.createElement(name);
	ele.setText(value);
	if (attribute != null && attribute.length > 0) {
	    for (AttributeContainer s : attribute) {
		ele.addAttribute(s.getKey(), s.getValue());
	    }
	}
	return ele;
    }

    /**
     * Gets the text of the first element below the given Element whose local
     * name matches name (ignoring case)
     * 
     * @param element the Element to search in
     * @param name    the local name to look for
     * @return the text or null if nothing was found
     */
    public static String getValueByOMElementName(Element element, String name) {
	String rValue = null;
	try {
	    XML xml = new XML(element);
	    XMLStreamReader xsrID = null;
	    try {
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xsrID = xif.createXMLStreamReader(new StringReader(xml.toString()));

		while (xsrID.hasNext()) {
		    switch (xsrID.next()) {

		    case XMLStreamConstants.START_ELEMENT:
			if (xsrID.getLocalName().equalsIgnoreCase(name)) {
			    return xsrID.getElementText();
			}
			break;

		    }
		}

	    } catch (XMLStreamException e) {
		throw new XMLException(ExceptionReasons.ERROR_PARSING, e);
	    } finally {
		if (xsrID != null) {
		    try {
			xsrID.close();
		    } catch (XMLStreamException e1) {
			throw new XMLException(ExceptionReasons.ERROR_PARSING, e1);
		    }
		}
	    }
	} catch (XMLException e) {
	    LOG.error(e.getMessage(), e);
	}

	return rValue;
    }

    /**
     * Find find child node by name of actual Element
     * 
     * @param name Nodename of child
     * @return the child Node as XML or DefaultXML
     */
    public XML findChildNode(@NonNull final String name) {
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    List<Element> elementList = findNodeElement(name);
	    if (elementList != null) {
		if (elementList.size() > 1) {
		    LOG.warn(ExceptionReasons.ERROR_KNODES_SAME_NAME.detail());
		}
		if (elementList.iterator().hasNext()) {
		    return new XML(elementList.iterator().next());
		}
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return creatDefaultXML();
    }

    /**
     * Find Children of a node.
     *
     * @param name
     *            the name
     * @return the children ElementList;
     */
    public List<XML> findNodes(@NonNull String name) {
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    List<Element> elementList = parseAllElementsOf(getElement(), name);
	    if (elementList != null) {
		return transform(elementList);
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return new ArrayList<>(0);
    }

    /**
     * Find nodes with xpathexpression
     * 
     * @param xpathExpression
     * @param name
     * @return XML with name
     */
    public XML findNodes(@NonNull String xpathExpression, @NonNull String name) {
	try {
	    if (StringUtils.isEmpty(xpathExpression)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "xpathExpression");
	    }
	    if (getElement() != null && !getElement().elements().isEmpty()) {
		List<Node> foundNodes = new ArrayList<>();
		if (!getElement().selectNodes(xpathExpression).isEmpty()) {
		    foundNodes = getElement().selectNodes(xpathExpression);
		} else {
		    if (getElement().isRootElement()) {
			if (getElement().getDocument() == null) { // ROOTELEMENT
			    Document document = DocumentHelper.createDocument();
			    document.setRootElement(this.document);
			}
			foundNodes = document.selectNodes(xpathExpression);
		    } else if (document.getDocument() != null) {
			foundNodes = document.getDocument().selectNodes(xpathExpression);
		    } else // select XPATH finds Parent
		    if (getElement().getName().equals(xpathExpression)) {
			return this;
		    } else { // from XPATH finds Parent
			Element rootEl = searchRootElement(this.document);
			if (rootEl != null) {
			    Document document = DocumentHelper.createDocument();
			    document.setRootElement(rootEl);
			    foundNodes = document.selectNodes(xpathExpression);
			}
		    }
		}
		XML xml = new XML(name, transformNodesToElementsDetached(foundNodes));
		return xml;
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return new XML(name);
    }

    /**
     * finds all Nodes not equals actual name of node
     * 
     * @param name is the notequalscompare nodename
     * @return findAnotherNodes
     */
    public List<XML> findAnotherNodes(@NonNull final String name) {
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    List<Element> elementList = parseAllElementsOfNotBeeingName(getElement(), name);
	    if (elementList != null) {
		return transform(elementList);
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return new ArrayList<>(0);
    }

    /**
     * XPATH Query find list of XML nodes
     * 
     * @param xPath query
     * @return List XML
     */
    @SuppressWarnings("unchecked")
    public List<XML> findNodesByXPath(@NonNull final String xPath) {
	try {
	    if (StringUtils.isEmpty(xPath)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "xPath");
	    }
	    if (getElement() != null) {
		List<Node> nodelist = new ArrayList<>();
		if (!getElement().selectNodes(xPath).isEmpty()) {
		    nodelist = getElement().selectNodes(xPath);
		} else {
		    if (getElement().getName().equals(xPath)) {
			List<XML> returnXML = new ArrayList<>(1);
			returnXML.add(this);
			return returnXML;
		    } else if (getElement().isRootElement()) {
			Document document = DocumentHelper.createDocument();
			document.setRootElement(this.document);
			nodelist = document.selectNodes(xPath);
		    } else if (document.getDocument() != null) {
			nodelist = document.getDocument().selectNodes(xPath);
		    } else {
			Element rootEl = searchRootElement(this.document);
			if (rootEl != null) {
			    Document document = DocumentHelper.createDocument();
			    document.setRootElement(rootEl);
			    nodelist = document.selectNodes(xPath);
			}
		    }
		}

		if (!nodelist.isEmpty()) {
		    return nodeListToXMLList(nodelist);
		}
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return new ArrayList<>(0);
    }

    private List<XML> nodeListToXMLList(List<Node> nodelist) {
	List<XML> returnXMList = new ArrayList<>(nodelist.size());
	nodelist.stream().forEach(p -> {
	    if (p != null) {
		if (p instanceof Element) {
		    returnXMList.add(new XML(p));
		}
	    }
	});
	return returnXMList;
    }

    /**
     * XPATH Query find list of XML nodes
     * 
     * @param xPath query
     * @return List of Elements
     */
    public List<Element> findNodesByXPathAttached(@NonNull String xPath) {
	try {
	    if (StringUtils.isEmpty(xPath)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "xPath");
	    }
	    List<Node> nodeList = document.selectNodes(xPath);
	    if (nodeList != null) {
		return transformNodesToElementsAttached(nodeList);
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return new ArrayList<>(0);
    }

    private List<XML> transform(List<Element> listEl) {
	List<XML> elements = listEl.stream()
		.filter(p -> ((p != null) && (p instanceof Element)))
		.map(t -> new XML(t)).collect(Collectors.toList());
	return elements;
    }

    private List<XML> transformNodesToElements(List<Node> listEl) {
	List<XML> elements = listEl.stream()
		.filter(p -> (p != null))
		.map(t -> new XML(t)).collect(Collectors.toList());
	return elements;
    }

    private List<Element> transformNodesToElementsAttached(List<Node> listEl) {
	List<Element> elements = listEl.stream()
		.filter(p -> (p != null))
		.map(t -> ((Element) t)).collect(Collectors.toList());
	return elements;
    }

    private List<Element> transformNodesToElementsDetached(List<Node> listEl) {
	List<Element> elements = listEl.stream()
		.filter(p -> (p != null && p instanceof Element))
		.map(t -> ((Element) t).createCopy()).collect(Collectors.toList());
	return elements;
    }

    /**
     * Transforms the XML.
     *
     * @param file
     *            the xsl file
     * @param includepath
     *            the includepath
     * @return the string
     * @throws XMLException
     */
    public String transform(final File file, final String includepath) throws XMLException {
	try {
	    if (file == null) {
		throw new XMLException(ExceptionReasons.ERROR_GIVEN_FILE_NOTNULL, "file");
	    }
	    if (StringUtils.isEmpty(includepath)) {
		throw new XMLException(ExceptionReasons.ERROR_GIVEN_INCLUDE_NOTNULL, "includepath");
	    }
	    return transform(GuHFilesUtiles.readFileUsingFile(file), includepath);
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return "";
    }

    /**
     * Transforms the XML.
     *
     * @param xsl
     *            the xsl
     * @param includepath
     *            the includepath
     * @return the string
     * @throws XMLException
     */
    public String transform(final String xsl, final String includepath) throws XMLException {

	final StringWriter outputsw = new StringWriter();

	if (StringUtils.isEmpty(xsl)) {
	    throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "xsl");
	}
	if (StringUtils.isEmpty(includepath)) {
	    throw new XMLException(ExceptionReasons.ERROR_URI_SYNTAX_ERROR, "includepath");
	}

	// XSLT TRANSFORMATION USING TRAX
	try {
	    final TransformerFactory xformFactory = TransformerFactory.newInstance();
	    final Source xslsource = new StreamSource(new StringReader(xsl), includepath);

	    final Transformer stylesheet = xformFactory.newTransformer(xslsource);
	    final StringReader xmlreader = new StringReader(getElement().asXML());

	    final Result output = new StreamResult(outputsw);
	    stylesheet.transform(new StreamSource(xmlreader), output);
	} catch (final TransformerConfigurationException e) {
	    LOG.debug(ExceptionReasons.ERROR_TRANSFORMERFACTORYCONFIGURATIONERROR.detail(), e);
	    throw new XMLException(ExceptionReasons.ERROR_TRANSFORMERFACTORYCONFIGURATIONERROR, e);
	} catch (final TransformerException e) {
	    LOG.error(ExceptionReasons.ERROR_TRANSFORMEREXCEPTION.detail(), e);
	    throw new XMLException(ExceptionReasons.ERROR_TRANSFORMEREXCEPTION, e);
	}
	return outputsw.toString();
    }

    /**
     * Transforms Document with Stylesheet
     * 
     * @param vDocument
     * @param stylesheet
     * @return the transformed Document
     * @throws XMLException
     */
    private Document transform(Document vDocument, String stylesheet) throws XMLException {
	try {
	    // create a TransformerFactory
	    TransformerFactory factory = TransformerFactory.newInstance();
	    // create a Transformer for the stylesheet.
	    Transformer transformer = factory.newTransformer(new StreamSource(stylesheet));

	    Element parent = null;
	    if (document.getParent() != null) {
		parent = document.getParent();
	    }

	    // transform the source Document and get back a result Document
	    DocumentSource source = new DocumentSource(vDocument);
	    DocumentResult result = new DocumentResult();
	    transformer.transform(source, result);

	    if (parent != null) {
		if (result.getDocument().getRootElement() != null) {
		    if (result.getDocument().getRootElement().isRootElement()
			    || result.getDocument().getRootElement().getParent() == null
			    || (result.getDocument().getRootElement().getParent() != null
				    && !result.getDocument().getRootElement().getParent().equals(parent))) {
			parent.add(result.getDocument().getRootElement());
		    }
		}
	    }
	    return result.getDocument();
	} catch (TransformerException e) {
	    LOG.debug(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED.detail(), e);
	    throw new XMLException(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED, e);
	}
    }

    /**
     * Transforms the own Element with Stylesheet
     * 
     * @param stylesheet
     * @throws XMLException
     */
    private void transform(String stylesheet) throws XMLException {
	try {
	    // create a TransformerFactory
	    TransformerFactory factory = TransformerFactory.newInstance();
	    // create a Transformer for the stylesheet.
	    Transformer transformer = factory.newTransformer(new StreamSource(stylesheet));

	    Element parent = null;
	    if (document.getParent() != null) {
		parent = document.getParent();
	    }

	    // transform the source Document and get back a result Document
	    DocumentSource source = new DocumentSource(DocumentHelper.createDocument(document.createCopy()));
	    DocumentResult result = new DocumentResult();
	    transformer.transform(source, result);

	    if (parent != null) {
		if (result.getDocument().getRootElement() != null) {
		    if (result.getDocument().getRootElement().isRootElement()
			    || result.getDocument().getRootElement().getParent() == null
			    || (result.getDocument().getRootElement().getParent() != null
				    && !result.getDocument().getRootElement().getParent().equals(parent))) {
			parent.add(result.getDocument().getRootElement());
		    }
		}
	    }
	    document = result.getDocument().getRootElement();
	} catch (TransformerException e) {
	    LOG.debug(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED.detail(), e);
	    throw new XMLException(ExceptionReasons.ERROR_DOCUMENT_CANNOT_BE_PARSED, e);
	}
    }

    public static XML creatDefaultXML() {
	LOG.trace("Create default XML");
	return new XML(DEFAULTNAME);
    }

    /**
     * Gets Iterator of children of Element
     * 
     * @return iterator child Elements
     */
    public Iterator<Element> getChildren() {
	return getElement().elements().iterator();
    }

    /**
     * Gets the element stream.
     *
     * @return the element stream
     */
    public Stream<Element> getElementStream() {
	return getElement().elements().stream();
    }

    /**
     * Gets the Parallelelement stream.
     *
     * @return the element Parallelstream
     */
    public Stream<Element> getElementParallelStream() {
	return getElement().elements().parallelStream();
    }

    public List<Element> findNodeElements(@NonNull String name) throws XMLException {
	try {
	    if (StringUtils.isEmpty(name)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "name");
	    }
	    List<Element> elementList = parseAllElementsOf(getElement(), name);
	    if (elementList != null) {
		return elementList;
	    }

	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return new ArrayList<>(0);
    }

    /**
     * Parses all elements of to list.
     *
     * @param element
     * @param name of Element
     * @return the list
     */
    private List<Element> parseAllElementsOfNotBeeingName(@NonNull final Element element, String name) {
	List<Element> elements = new ArrayList<>();

	elements = element.elements().stream()
		.filter(p -> (p == null || !(p instanceof Element) || !p.getName().equals(name)))
		.collect(Collectors.toList());
	return elements;
    }

    /**
     * Parses all elements of to ElementList.
     *
     * @param element
     * @param name
     * @return the list
     */
    private List<Element> parseAllElementsOf(@NonNull final Element element, String name) {
	List<Element> elements = new ArrayList<>();

	elements = element.elements().stream()
		.filter(p -> (p != null && (p instanceof Element) && p.getName().equals(name)))
		.collect(Collectors.toList());
	return elements;
    }

    /**
     * Parses Elements of Element with name
     * 
     * @param element Element to search
     * @param name of lookUp Element
     * @return the list of childrens with name
     */
    private List<Element> parseElementsByName(@NonNull Element element, String name) {
	List<Element> elements = new ArrayList<>();
	elements = element.elements().stream()
		.filter(p -> (p != null && (p instanceof Element) && p.getName().equals(name)))
		.collect(Collectors.toList());
	return elements;
    }

    /**
     * Find XML nodes with text value like searchtext
     * 
     * @param textSearch
     * @return searchresult List of nodes with details
     */
    public List<XML> findNodeWithText(String textSearch) {
	List<XML> elements = getElementsWithText(document.elements(), textSearch);
	return elements;
    }

    /**
     * Find XML nodes with text value searchtext
     * 
     * @param elements    Children to findtext in
     * @param textSearch  of text
     * @return searchresult List of nodes with details
     */
    private static List<XML> getElementsWithText(List<Element> elements, String textSearch) {
	return elements.stream().filter(p -> {
	    if (p.getText().contains(textSearch)) {
		return true;
	    } else if (!p.elements().isEmpty()) {
		return !getElementsWithText(p.elements(), textSearch).isEmpty();
	    }
	    return false;
	}).map(p -> new XML(p)).collect(Collectors.toList());
    }

    /**
     * Count nodes.
     *
     * @param xpathstring
     *            the xpathstring
     * @return the long
     */
    public long countNodesByXpath(String xpathstring) {
	return findNodes(xpathstring, "count").getElement().elements().size();
    }

    public int countNodes(String name) {
	return findNodes(name, "count").getElement().elements().size();
    }

    public long countElements() {
	return getElement().elements().size();
    }

    public int count() {
	return getElement().elements().size();
    }

    /**
     * Gets the value of own Element
     * 
     * @deprecated use getText or setText instead
     * @return the String text
     */
    @Deprecated
    public String getValue() {
	return getText();
    }

    public String getText() {
	if (document != null) {
	    return document.getText();
	}
	return "";
    }

    /**
     * sort the xml.
     *
     * @param parentnode
     *            the parentnode
     * @param childnode
     *            the childnode
     * @param sortxpath
     *            the sortxpath
     * @param sortdirection
     *            the sortdirection
     * @param sorttype
     *            the sorttype
     * @return true, if successful
     */
    public boolean sortXML(String parentnode, String childnode, String sortxpath, String sortdirection,
	    String sorttype) {
	try {
	    if (StringUtils.isEmpty(parentnode)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "parentnode");
	    }
	    if (StringUtils.isEmpty(childnode)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "childnode");
	    }
	    if (StringUtils.isEmpty(sortxpath)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "sortxpath");
	    }
	    if (StringUtils.isEmpty(sortdirection)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "sortdirection");
	    }
	    if (StringUtils.isEmpty(sorttype)) {
		throw new XMLException(ExceptionReasons.ERROR_MISSINGPARAMETER_NOTNULL, "sorttype");
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}

	String sortreplacement = getSortXSLTag(sortxpath, sortdirection, sorttype);
	LOG.debug("sortreplacement:" + sortreplacement);
	String xslTemplate = getSorttemplate(parentnode, childnode, sortreplacement);
	LOG.debug("xslTemplate:" + xslTemplate);
	String strTransformed;
	try {
	    strTransformed = transform(xslTemplate, sortreplacement);
	    LOG.debug("strTransformed:" + strTransformed);

	    fromString(strTransformed);

	    return true;
	} catch (XMLException e) {
	    LOG.error(e.getMessage(), e);
	    return false;
	}
    }

    /**
     * Sorts the nodes selected by xpathExpression
     * 
     * @param xpathExpression
     * @return List of Nodes sorted by xpathExpression
     */
    public List<Node> sort(String xpathExpression) {
	List<Node> nodes = document.selectNodes(xpathExpression);
	DocumentHelper.sort(nodes, xpathExpression);
	return nodes;
    }

    /**
     * Sort the xml passively
     * 
     * @param xpathExpression to sort
     * @param element how to sort child elements
     * @return the sorted XML
     */
    public XML sort(String xpathExpression, String element) {
	return sort(xpathExpression, element, DataType.TYPE_STRING);
    }

    /**
     * Sort the xml passively
     * 
     * @param xpathExpression to sort
     * @return the sorted XML
     */
    public XML sort(String xpathExpression, String element, DataType dataType) {
	List<Node> selectNodes = document.selectNodes(xpathExpression).stream()
		.sorted(new GuHNodeComparator(element, dataType))
		.collect(Collectors.toList());

	document.elements().clear();
	addAllNodesToElement(selectNodes, document);

	return this;
    }

    /**
     * Sort the xml passively and return reverse result if desired
     * 
     * @param xpathExpression to sort
     * @param element         how to sort child elements
     * @param isReverse       if reverse sorting is desired
     * @return the sorted XML
     */
    public XML sort(String xpathExpression, String element, boolean isReverse) {
	return sort(xpathExpression, element, DataType.TYPE_STRING, isReverse);
    }

    /**
     * Sort the xml passively and return reverse result if desired
     * 
     * @param xpathExpression to sort
     * @param isReverse       if reverse sorting is desired
     * @return the sorted XML
     */
    public XML sort(String xpathExpression, String element, DataType dataType, boolean isReverse) {
	GuHNodeComparator comparator = new GuHNodeComparator(element, dataType);
	List<Node> selectNodes = document.selectNodes(xpathExpression).stream()
		.sorted(isReverse ? comparator.reversed() : comparator)
		.collect(Collectors.toList());

	document.elements().clear();
	addAllNodesToElement(selectNodes, document);

	return this;
    }

    /**
     * Delivers the XSL Tag for Sort.
     *
     * @param xpath
     *            the xpath
     * @param direction
     *            the direction
     * @param type
     *            the type
     * @return the template
     */
    private static String getSortXSLTag(String xpath, String direction, String type) {
	String xsl = "<xsl:sort select='" + xpath + "' order='" + direction + "' data-type='" + type + "' />"
		.replaceAll("'", "\"");
	LOG.debug("XSLSort: " + xsl);
	return xsl;
    }

    /**
     * Delivers the Sort template.
     *
     * @param parentnode
     *            Tag to sort in
     * @param name
     *            Tag to sort in
     * @param sortreplacement
     *            the sortreplacement
     * @return the sorttemplate
     */
    private static String getSorttemplate(String parentnode, String name, String sortreplacement) {
	String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
		+ "><xsl:output method='xml' indent='yes' omit-xml-declaration='no'/>"
		+ "<xsl:strip-space elements='*'/><xsl:template match='@* | node()'><xsl:copy>"
		+ "<xsl:apply-templates select='@* | node()'/></xsl:copy></xsl:template><xsl:template match='"
		+ parentnode + "'>"
		+ "<xsl:copy><xsl:apply-templates select='@*' /><xsl:apply-templates select='" + name + "'>"
		+ sortreplacement + "</xsl:apply-templates></xsl:copy></xsl:template></xsl:stylesheet>";

	xsl = xsl.replaceAll("'", "\"");
	LOG.debug("xsl getSorttemplate: " + xsl);

	return xsl;
    }

    /**
     * Gets the value.
     *
     * @return the String value
     * @deprecated use getText or toString instead
     */
    @Deprecated
    public String value() {
	return getText();
    }

    @Override
    public String toString() {
	try {
	    if (getElement().getName().equals(DEFAULTNAME)) {
		throw new XMLException(ExceptionReasons.ERROR_SIMULATED_NULLPOINTER, DEFAULTNAME);
	    }
	    return getElement().asXML();
	} catch (XMLException e) {
	    // throw simulated NullointerException
	    String symuliereOldNullpointer = null;
	    symuliereOldNullpointer.toString();
	}
	return null;
    }

    /**
     * To formated string.
     *
     * @return the string
     */
    public String toFormatedString() {
	StringWriter sw = new StringWriter();
	try {
	    // pretty print into the string writer
	    OutputFormat format = OutputFormat.createPrettyPrint();
	    XMLWriter xw = new XMLWriter(sw, format);

	    try {
		xw.write(getElement());
	    } catch (IOException e) {
		LOG.debug(ExceptionReasons.ERROR_PARSING.detail(), e);
		throw new XMLException(ExceptionReasons.ERROR_PARSING, e);
	    }

	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return sw.toString();
    }

    public String getXPathStringValue() {
	return getElement().getStringValue();
    }

    /**
     * Gets the value of first Element with name
     * 
     * @param name
     * @return the String text
     */
    public String getValue(String name) {

	try {
	    List<Element> list = findNodeElement(name);
	    if (!list.isEmpty()) {
		return list.iterator().next().getText();
	    } else if (document.getName().equals(name)) {
		return document.getText();
	    }
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return null;
    }

    /**
     * @param pagesize
     *            the pagesize to set
     */
    public void setPagesize(long pagesize) {
	this.pagesize = pagesize;
    }

    /**
     * @param pagesize
     *            the pagesize to set
     */
    public void setPagesize(int pagesize) {
	this.pagesize = (long) pagesize;
    }

    /**
     * Gets the first child of Element
     * 
     * @return first child from Element list
     */
    public XML getFirstChild() {
	if (getElement() != null && !getElement().elements().isEmpty()) {
	    return new XML(getElement().elements().iterator().next());
	} else {
	    return creatDefaultXML();
	}
    }

    public XML getPage(long page) {
	try {
	    if (pagesize == null || pagesize == -1) {
		throw new XMLException(ExceptionReasons.ERROR_UNABLE_TO_GET_XML_PAGE_ERROR, "page");
	    }
	    currentpage = page;
	    nodecount = getElement().elements().size();
	    calculateStandardPagingInfo();
	    String xpath = "//" + getElement().getName() + "/"
		    + (getElement().elements().iterator().hasNext()
			    ? getElement().elements().iterator().next().getName()
			    : "")
		    + "[position() > " + startentry + " and position() < " + (endentry + 1) + "]";
	    XML newXML = findNodes(xpath, getElement().getName());
	    newXML.appendXML(this.getStandardPagingInfoXML());
	    return newXML;
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	}
	return null;
    }

    /**
     * Calculates Standard Paging information to store it in XML Element
     */
    private void calculateStandardPagingInfo() {
	startentry = (currentpage - 1) * pagesize;
	if (((currentpage - 1) != 0)) {
	    hasprevpage = true;
	} else {
	    hasprevpage = false;
	}
	endentry = startentry + pagesize;
	double dpages = Double.valueOf(nodecount) / Double.valueOf(pagesize);
	pagecount = nodecount / pagesize;
	if (((dpages / pagecount) != 1)) {
	    pagecount++;
	}
	if (endentry < nodecount) {
	    hasnextpage = true;
	} else {
	    hasnextpage = false;
	}
	// Auf 20 Seiten auf dieser Site, davon aktuelle Seite in der Mitte
	startpage = currentpage - 10;
	if (startpage <= 0) {
	    startpage = 1;
	}
	endpage = startpage + 20;
	if (endpage > pagecount) {
	    endpage = pagecount;
	    startpage = endpage - 20;
	}
	if (startpage <= 0) {
	    startpage = 1;
	}
    }

    private XML getStandardPagingInfoXML() throws XMLException {
	XML xmlPage = new XML(PagingInfoXML.PAGE.detail());
	xmlPage.appendNode(PagingInfoXML.PAGESIZE.detail(), String.valueOf(pagesize));
	xmlPage.appendNode(PagingInfoXML.COUNT.detail(), String.valueOf(nodecount));
	xmlPage.appendNode(PagingInfoXML.CURRENTPAGE.detail(), String.valueOf(currentpage));
	xmlPage.appendNode(PagingInfoXML.PAGECOUNT.detail(), String.valueOf(pagecount));
	xmlPage.appendNode(PagingInfoXML.STARTPAGE.detail(), String.valueOf(startpage));
	xmlPage.appendNode(PagingInfoXML.ENDPAGE.detail(), String.valueOf(endpage));

	xmlPage.appendNode(PagingInfoXML.STARTENTRY.detail(), String.valueOf(startentry));
	xmlPage.appendNode(PagingInfoXML.ENDENTRY.detail(), String.valueOf(endentry));
	if (hasprevpage)
	    xmlPage.appendNode(PagingInfoXML.PREVPAGE.detail(), String.valueOf(currentpage - 1));
	if (hasnextpage)
	    xmlPage.appendNode(PagingInfoXML.NEXTPAGE.detail(), String.valueOf(currentpage + 1));
	return xmlPage;
    }

    /**
     * @deprecated - use removeElement(String xpath) instead
     */
    @Deprecated
    public void removeNode(String name) {
	removeElement(name);
    }

    public void removeElement(String xpath) {
	List<Node> elementList = document.selectNodes(xpath);
	if (elementList != null) {
	    if (elementList.size() < 1) {
		LOG.warn(ExceptionReasons.ERROR_KNODES_SAME_NAME.detail());
	    } else {
		elementList.stream().forEach(p -> p.detach());
	    }
	}
    }

    /**
     * Detach Element
     */
    public void detach() {
	getElement().detach();
    }

    public boolean hasNodes() {
	if (document != null) {
	    return !document.elements().isEmpty();
	}
	return false;
    }

    /**
     * @return the pagesize
     */
    public Long getPagesize() {
	return pagesize;
    }

    /**
     * @param pagesize
     *            the pagesize to set
     */
    public void setPagesize(Long pagesize) {
	this.pagesize = pagesize;
    }

    /**
     * @return the currentpage
     */
    public Long getCurrentpage() {
	return currentpage;
    }

    /**
     * @param currentpage
     *            the currentpage to set
     */
    public void setCurrentpage(Long currentpage) {
	this.currentpage = currentpage;
    }

    /**
     * @return the startentry
     */
    public long getStartentry() {
	return startentry;
    }

    /**
     * @param startentry
     *            the startentry to set
     */
    public void setStartentry(long startentry) {
	this.startentry = startentry;
    }

    /**
     * @return the endentry
     */
    public long getEndentry() {
	return endentry;
    }

    /**
     * @param endentry
     *            the endentry to set
     */
    public void setEndentry(long endentry) {
	this.endentry = endentry;
    }

    /**
     * @return the pagecount
     */
    public long getPagecount() {
	return pagecount;
    }

    /**
     * @param pagecount
     *            the pagecount to set
     */
    public void setPagecount(long pagecount) {
	this.pagecount = pagecount;
    }

    /**
     * @return the startpage
     */
    public long getStartpage() {
	return startpage;
    }

    /**
     * @param startpage
     *            the startpage to set
     */
    public void setStartpage(long startpage) {
	this.startpage = startpage;
    }

    /**
     * @return the endpage
     */
    public long getEndpage() {
	return endpage;
    }

    /**
     * @param endpage
     *            the endpage to set
     */
    public void setEndpage(long endpage) {
	this.endpage = endpage;
    }

    /**
     * @return the nodecount
     */
    public long getNodecount() {
	return nodecount;
    }

    /**
     * @param nodecount
     *            the nodecount to set
     */
    public void setNodecount(long nodecount) {
	this.nodecount = nodecount;
    }

    /**
     * @return the hasnextpage
     */
    public boolean isHasnextpage() {
	return hasnextpage;
    }

    /**
     * @param hasnextpage
     *            the hasnextpage to set
     */
    public void setHasnextpage(boolean hasnextpage) {
	this.hasnextpage = hasnextpage;
    }

    /**
     * @return the hasprevpage
     */
    public boolean isHasprevpage() {
	return hasprevpage;
    }

    /**
     * @param hasprevpage
     *            the hasprevpage to set
     */
    public void setHasprevpage(boolean hasprevpage) {
	this.hasprevpage = hasprevpage;
    }

    /**
     * @return the document
     */
    public Element getElement() {
	return document;
    }

    /**
     * @param document the document Element to set
     */
    public void setDocument(Document document) {
	this.document = document.getRootElement();
    }

    /**
     * @param document the document Element to set
     */
    public void setElement(Element document) {
	this.document = document;
    }

    public void removeAllNamespaces() {
	Queue stack = Collections.asLifoQueue(new LinkedList());
	// use recursion or an explicit stack to navigate over the elements
	Object current = document;
	while (current != null) {
	    if (current instanceof Element) {
		Element element = (Element) current;
		Iterator iterator = element.elementIterator();
		if (iterator.hasNext()) {
		    stack.offer(element);
		    current = iterator;
		} else {
		    stripNamespace(element);
		    current = stack.poll();
		}
	    } else {
		Iterator iterator = (Iterator) current;
		if (iterator.hasNext()) {
		    stack.offer(iterator);
		    current = iterator.next();
		} else {
		    current = stack.poll();
		    if (current instanceof Element) {
			stripNamespace((Element) current);
			current = stack.poll();
		    }
		}
	    }
	}
    }

    private static void stripNamespace(Element element) {
	// move the element itself into no namespace
	QName name = new QName(element.getName(), Namespace.NO_NAMESPACE, element.getName());
	element.setQName(name);

	// re-add attributes without namespace
	for (Object o : new ArrayList<>(element.attributes())) {
	    Attribute attribute = (Attribute) o;
	    QName attributeName = new QName(attribute.getName(), Namespace.NO_NAMESPACE, attribute.getName());
	    String attributeValue = attribute.getValue();
	    element.remove(attribute);
	    element.addAttribute(attributeName, attributeValue);
	}

	// handle any other namespace declarations
	for (Object o : element.declaredNamespaces()) {
	    Namespace namespace = (Namespace) o;
	    element.remove(namespace);
	}
    }
}
