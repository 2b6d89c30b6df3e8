/*
 * Enriches one item history event. For DELETE events the item identifier is read from the itemid
 * node of the event's XML payload; for all other events it is the itemid property reached via
 * OWNS_ITEM from System. Without an identifier the entry is marked with status "2" and blank
 * fields. With one, it receives the system name, the identifier and the type ITEM with status "1".
 * Logging happens only when the update reports "success".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ITEMEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) throws Exception {
        // Fill variables
        String sourceobjecttype = "ITEM";

        String itemid = "";

        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            itemid = newdata.findNode("itemid").getText();
        } else {
            itemid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Item", "System", "OWNS_ITEM", systemid, "itemid");
        }

        // Both null and the empty string count as missing, whichever path supplied the value.
        if (itemid == null || itemid.equals("")) {

            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else {

            // Doubles each backslash, e.g. a\b becomes a\\b, before the id is stored as the source
            // name.
            itemid = itemid.replace("\\", "\\\\");

            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, itemid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
