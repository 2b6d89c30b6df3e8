/*
 * Declares one callback, enrich, which takes a history helper, a logger, a database client and
 * seven strings describing an entry, and may throw any exception.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.DatabaseAction;

import org.apache.logging.log4j.Logger;

/**
 * The unixmilis value arrives as a String, so an implementation that needs a number must parse it
 * itself.
 */
public interface EnrichmentHelper {
  
  /* -------------------------------------------------------------------------
   * enrich the given entry
   * 
   * @throws Exception
   * ------------------------------------------------------------------------- */
  public void enrich (HistoryEnrichmentHelper helper, Logger log, DatabaseAction client, String sensor, String recordtype, 
                      String channel, String space, String entity, String key, String unixmilis) throws Exception;

}
