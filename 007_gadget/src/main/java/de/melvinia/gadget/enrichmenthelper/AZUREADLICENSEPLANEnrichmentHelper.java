package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Functions used for the enrichment of an AZUREADLICENSEPLAN entry
 */
public class AZUREADLICENSEPLANEnrichmentHelper implements EnrichmentHelper {

    /**
     * Enriches an AZUREADLICENSEPLAN history entry; the shown code does this with the AZUREADGROUP
     * type, the AzureADGroup lookup and a groupid node.
     */
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype ="AZUREADGROUP";
        String groupid ="";
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            // For DELETE events the stored data needs a groupid node.
            groupid=newdata.findNode("groupid").getText();
        } else groupid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "AzureADGroup", "System", "OWNS_GROUP", systemid, "groupid");
        // If the group id is valid (non-empty/non-null)...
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
            // If the group id is unknown, errorcode "2" (entry could not be enriched)
            String success= historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","","");
            if (success.equalsIgnoreCase("success")) log.info("History entry "+id+" could not be enriched.");
        }
    }

}
