package de.melvinia.gadget;

/**
 * Marker for the classes whose public String methods the collections call by name to convert a
 * delivered value (see NodeCollection.executeConvertingCode).
 */
public interface ConvertingHelper {

}
