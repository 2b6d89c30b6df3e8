package de.melvinia.plugin.xml.base;

import java.util.Comparator;

import org.dom4j.Node;

/**
 * Compares nodes by the value of the given child element (or XPath relative to the node).
 */
public class GuHNodeComparator implements Comparator<Node> {

    private final String element;
    private final DataType dataType;

    public GuHNodeComparator(String element, DataType dataType) {
	this.element = element;
	this.dataType = dataType;
    }

    @Override
    public int compare(Node a, Node b) {
	// element is evaluated as an XPath relative to each node. compareTo orders by UTF-16 code
	// unit, so uppercase letters sort before lowercase.
	String va = a.valueOf(element);
	String vb = b.valueOf(element);
	// dataType must not be null, because switching on null throws NullPointerException.
	switch (dataType) {
	case TYPE_STRING:
	default:
	    return va.compareTo(vb);
	}
    }
}
