/*
 * Enriches a site collection history entry using only the site collection id. For DELETE events
 * the id comes from the event's XML data; otherwise it is read from the database under the owning
 * system. When an id is found, its backslashes are doubled and it is written as the source object
 * together with the system name. A null or empty id writes the entry blank with status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SITECOLLECTIONEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
                       String data) throws Exception {
        String sourceobjecttype = "SITECOLLECTION";

        String sitecollectionid = "";

        if (eventtype.equalsIgnoreCase("DELETE")) {
            // Deleted objects are read from the event data
            XML newdata = new XML(data);
            // No database lookup is made on this path, so systemid is used only to fetch the
            // system name.
            sitecollectionid = newdata.findNode("sitecollectionid").getText();
        } else {
            // Get object relevant data from DB
            sitecollectionid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "SiteCollection", "System", "OWNS_SITECOLLECTION", systemid, "sitecollectionid");
        }

        // Only null and empty are rejected here, so the text "null" passes and would be stored as
        // the id.
        if (sitecollectionid != null && !sitecollectionid.equals("")) {
            sitecollectionid = sitecollectionid.replace("\\", "\\\\");

            // Get system relevant data from DB
            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

            // Only the source slots are filled: the target name and type stay empty, and no detail
            // XML is written for this object kind.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, sitecollectionid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        } else {
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
    }
}
