package de.melvinia.gadget;

/**
 * Attribute of a portal content as a list entry; the handlers hand attributes on as name to value
 * maps, so no member of this type is called.
 */
public class PortalContentAttribute {
}
