/*
 * Resolves an Entra ID group's id for a history entry and writes it with the system name and type
 * ENTRAIDGROUP, or gives the entry status "2" when no id is found. The id, not a display name,
 * fills the argument slot that the distribution group helper fills with a name. On DELETE the id
 * comes from the "groupid" node of the event data; otherwise it is read from the database.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDGROUPEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "ENTRAIDGROUP";
        String groupid = "";
        // Case-insensitive, so any spelling of DELETE reads the event data.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            groupid = newdata.findNode("groupid").getText();
        }
        else {
            groupid = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDGroup" , "System", "OWNS_GROUP", systemid, "groupid");
        }
        if (groupid == null || groupid.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
        else {
            // Each backslash is doubled, e.g. a\b becomes a\\b.
            groupid = groupid.replace("\\", "\\\\");
            String systemname = plugin.getSystemNameById(systemid);
            String success = plugin.updateHistoryEntry(systemname, groupid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
