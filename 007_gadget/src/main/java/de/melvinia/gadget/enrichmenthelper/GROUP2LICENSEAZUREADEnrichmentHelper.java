/*
 * Enriches a history entry that assigns an AzureAD license plan to an AzureAD group. It records
 * the group name as the source and the German plan name as the target. After a "success" reply, it
 * replaces the entry's data with XML holding the system name, the group name and both the German
 * and English plan names. Only the group name is checked, so a missing plan name still yields
 * status "1".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class GROUP2LICENSEAZUREADEnrichmentHelper implements EnrichmentHelper {

    public GROUP2LICENSEAZUREADEnrichmentHelper(){
    }

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String targetobjecttype = "AZUREADLICENSEPLAN";
        String sourceobjecttype = "AZUREADGROUP";
        // The lookup passes the group uniqueid, label "AzureADGroup", owner "System", relationship
        // "OWNS_GROUP", the systemid and "name".
        String groupname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"AzureADGroup","System","OWNS_GROUP",systemid,"name");
        // The target is read twice from the same node, once for name_de and once for name_en,
        // through "OWNS_LICENSEPLAN".
        String licensename_de = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"AzureADLicensePlan","System","OWNS_LICENSEPLAN",systemid,"name_de");
        String licensename_en = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"AzureADLicensePlan","System","OWNS_LICENSEPLAN",systemid,"name_en");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        // Only the group name decides the branch; licensename_de may be null or empty and is still
        // passed on.
        if (groupname!=null && !groupname.equals("")){
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, groupname, sourceobjecttype, licensename_de, targetobjecttype, id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                // New data replaces the original payload entirely, in the order systemname,
                // sourceobject, targetobject.
                XML newdata = new XML("data");
                newdata.appendNode("systemname",systemname);
                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("groupname",groupname);
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("licensename_de",licensename_de);
                targetobject.appendNode("licensename_en",licensename_en);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;
                log.info("History entry "+id+" successfully enriched.");
            }
        } else {
            // Reached only when no group name is found; the entry gets empty fields and status
            // "2".
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" could not be enriched.");
            }
        }
    }

}
