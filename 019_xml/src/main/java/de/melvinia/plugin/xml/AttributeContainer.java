package de.melvinia.plugin.xml;

/**
 * Key and value of one attribute to add to an Element.
 */
public class AttributeContainer {

    /**
     * Both values are set once in the constructor; null is not rejected.
     */
    private final String key;
    private final String value;

    public AttributeContainer(String key, String value) {
	this.key = key;
	this.value = value;
    }

    public String getKey() {
	return key;
    }

    public String getValue() {
	return value;
    }
}
