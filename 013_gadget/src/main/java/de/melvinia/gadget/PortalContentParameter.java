package de.melvinia.gadget;

/**
 * Parameter of a portal content as a list entry; the handlers hand parameters on as name to value
 * maps, so no member of this type is called.
 */
public class PortalContentParameter {
}
