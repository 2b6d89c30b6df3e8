/*
 * Resolves a distribution group's name for a history entry and writes it, with the system name and
 * type DISTRIBUTIONGROUP, with status "1". When no name is found the entry gets status "2"
 * instead. On DELETE the name is taken from the event data; other events read it from the database
 * under the owning system.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class DISTRIBUTIONGROUPEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "DISTRIBUTIONGROUP";
        String groupname = "";
        // The comparison ignores case, so "delete" also takes this branch.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            groupname = newdata.findNode("name").getText();
        }
        else {
            groupname = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "Distributiongroup" , "System", "OWNS_DISTRIBUTIONGROUP", systemid, "name");
        }
        // A null from the database and an empty name from the event data are treated alike.
        if (groupname == null || groupname.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
        else {
            // Backslashes are doubled before writing, and the system name is fetched only on this
            // path.
            groupname = groupname.replace("\\", "\\\\");
            String systemname = plugin.getSystemNameById(systemid);
            String success = plugin.updateHistoryEntry(systemname, groupname, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
