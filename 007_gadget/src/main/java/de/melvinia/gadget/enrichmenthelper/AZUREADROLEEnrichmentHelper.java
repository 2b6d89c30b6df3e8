package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Functions used for the enrichment of a AZUREADROLE entry
 */
public class AZUREADROLEEnrichmentHelper implements EnrichmentHelper {

    /**
     * Enriches an AZUREADROLE history entry with the system name and the role id, or status "2"
     * when the id is missing.
     */
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype ="AZUREADROLE";
        String groupid ="";
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            // For DELETE events the id is read from a roleid node in the stored data, while other
            // events read the roleid property.
            groupid=newdata.findNode("roleid").getText();
        } else groupid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "AzureADRole", "System", "OWNS_ROLE", systemid, "roleid");
        // If the id is valid (non-empty/non-null)...
        if (groupid !=null && !groupid.equals("")) {
            groupid = groupid.replace("\\", "\\\\");
            // Retrieve the other enriched properties of the history entry
            String systemname= historyEnrichmentHelper.getSystemNameById(systemid);
            // Update the history entry with its enriched properties
            String success= historyEnrichmentHelper.updateHistoryEntry(systemname,groupid,sourceobjecttype,"","",id,"1",thisaction,"","","","");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry "+id+" successfully enriched.");
            }
        } else {
            // If the id is unknown, errorcode "2" (entry could not be enriched)
            String success= historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","","");
            if (success.equalsIgnoreCase("success")) log.info("History entry "+id+" could not be enriched.");
        }
    }

}
