/*
 * Resolves an Entra ID license plan's name for a history entry and writes it with the system name
 * and type ENTRAIDLICENSEPLAN, or gives the entry status "2" when no name is found. Both sources
 * use the "name_en" field: the event data node on DELETE, and the database property under the
 * owning system otherwise.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDLICENSEPLANEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "ENTRAIDLICENSEPLAN";
        String licensplanname = "";
        // DELETE is matched ignoring case and reads from the event data.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            licensplanname = newdata.findNode("name_en").getText();
        }
        else {
            licensplanname = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDLicensePlan" , "System", "OWNS_LICENSEPLAN", systemid, "name_en");
        }
        // Null and empty names both lead to the status "2" update.
        if (licensplanname == null || licensplanname.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
        else {
            // Backslashes are doubled, and the system name is looked up only once a name exists.
            licensplanname = licensplanname.replace("\\", "\\\\");
            String systemname = plugin.getSystemNameById(systemid);
            String success = plugin.updateHistoryEntry(systemname, licensplanname, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
