package de.melvinia.gadget;

/**
 * Marker interface for custom data helper implementations.
 */
public interface CustomDataHelper {
	
}
