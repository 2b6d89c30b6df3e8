/*
 * Enriches one group history event: the group identifier comes from the event's XML payload for
 * DELETE events and from a database lookup for all other events. A null or empty identifier marks
 * the entry with status "2" and blank fields. Otherwise the entry gets the system name, the
 * identifier and the type GROUP with status "1". Each log line follows only when
 * updateHistoryEntry returns "success" in any letter case.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class GROUPEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) {
        // Fill variables
        String sourceobjecttype = "GROUP";
        String groupid = "";

        // The comparison ignores case, so "delete" also reads the groupid node from the data XML
        // instead of following OWNS_GROUP from System.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            groupid = newdata.findNode("groupid").getText();
        } else {
            groupid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Group", "System", "OWNS_GROUP", systemid, "groupid");
        }

        if (groupid == null || groupid.equals("")) {

            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else {

            // Each backslash is doubled, so DOM\g is stored as DOM\\g.
            groupid = groupid.replace("\\", "\\\\");

            // The system name is looked up only on this branch.
            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, groupid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
