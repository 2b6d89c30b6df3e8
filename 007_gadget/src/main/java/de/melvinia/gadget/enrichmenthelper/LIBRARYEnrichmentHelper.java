/*
 * Enriches one library history event. DELETE events, matched in any letter case, take the library
 * identifier from the libraryid node of the event's XML payload. Other events look it up as the
 * libraryid property via OWNS_LIBRARY from System. A null or empty identifier yields status "2"
 * with blank fields; otherwise the entry receives the system name, the identifier and the type
 * LIBRARY with status "1".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class LIBRARYEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) throws Exception {
        // Fill variables
        String sourceobjecttype = "LIBRARY";

        String libraryid = "";

        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            libraryid = newdata.findNode("libraryid").getText();
        } else {
            libraryid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Library", "System", "OWNS_LIBRARY", systemid, "libraryid");
        }

        if (libraryid == null || libraryid.equals("")) {
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else {
            // Each backslash is doubled, so lib\1 becomes lib\\1; the id is then passed as the
            // source name.
            libraryid = libraryid.replace("\\", "\\\\");

            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, libraryid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                // This line is reached only when updateHistoryEntry returned "success" in any
                // case; any other reply leaves no log line.
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
