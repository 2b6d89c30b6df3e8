/*
 * Resolves an Entra ID role's id for a history entry and writes it with the system name and type
 * ENTRAIDROLE, or gives the entry status "2" when no id is found. The variable is named groupid
 * but holds the role id throughout. The success log is written only when updateHistoryEntry
 * returns "success", compared ignoring case.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDROLEEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "ENTRAIDROLE";
        String groupid = "";
        // On delete the id is read from the "roleid" node of the event data, as other events
        // read the "roleid" property.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            groupid = newdata.findNode("roleid").getText();
        } else {
            groupid = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDRole", "System", "OWNS_ROLE", systemid, "roleid");
        }
        // An empty roleid node on DELETE and a null database result both end here.
        if (groupid == null || groupid.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else {
            // Each backslash is doubled before the value is stored, e.g. a\b becomes a\\b.
            groupid = groupid.replace("\\", "\\\\");
            String systemname = plugin.getSystemNameById(systemid);
            String success = plugin.updateHistoryEntry(systemname, groupid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        }
    }
}
