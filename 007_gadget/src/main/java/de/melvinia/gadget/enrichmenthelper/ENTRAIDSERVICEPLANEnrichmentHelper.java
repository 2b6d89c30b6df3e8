/*
 * Resolves an Entra ID service plan's name for a history entry and writes it with the system name
 * and type ENTRAIDSERVICEPLAN, or gives the entry status "2" when no name is found. On DELETE the
 * name comes from the "name" node of the event data; otherwise it is read from the database under
 * the system that owns the service plan.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDSERVICEPLANEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "ENTRAIDSERVICEPLAN";
        String serviceplanname = "";
        // Matched ignoring case, so "delete" also reads the event data.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            serviceplanname = newdata.findNode("name").getText();
        }
        else {
            serviceplanname = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDServicePlan" , "System", "OWNS_SERVICEPLAN", systemid, "name");
        }
        // A null or empty name gives status "2" with every descriptive field left empty.
        if (serviceplanname == null || serviceplanname.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
        else {
            // Backslashes are doubled, and the system name is fetched only on this path.
            serviceplanname = serviceplanname.replace("\\", "\\\\");
            String systemname = plugin.getSystemNameById(systemid);
            String success = plugin.updateHistoryEntry(systemname, serviceplanname, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
