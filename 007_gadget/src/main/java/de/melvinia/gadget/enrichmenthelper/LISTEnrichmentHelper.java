/*
 * Enriches one list history event. For a DELETE event the list identifier is read from the listid
 * node of the event's XML payload; for any other event it is the listid property reached via
 * OWNS_LIST from System. A null or empty identifier marks the entry with status "2" and blank
 * fields. Otherwise the entry receives the system name, the identifier as source name and the type
 * LIST with status "1".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class LISTEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) throws Exception {
        // Fill variables
        String sourceobjecttype = "LIST";

        String listid = "";

        // The match ignores case, so "Delete" also uses the XML payload.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            listid = newdata.findNode("listid").getText();
        } else {
            listid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "List", "System", "OWNS_LIST", systemid, "listid");
        }

        if (listid == null || listid.equals("")) {
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else {
            // Doubles each backslash, e.g. l\x becomes l\\x, before storing.
            listid = listid.replace("\\", "\\\\");

            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, listid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                // This is logged only after a "success" reply from updateHistoryEntry.
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
