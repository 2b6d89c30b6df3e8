package de.melvinia.plugin.xml.base;

/**
 * Data type by which nodes are compared when sorting.
 */
public enum DataType {
    /**
     * The only constant, so GuHNodeComparator compares every value as a string.
     */
    TYPE_STRING
}
