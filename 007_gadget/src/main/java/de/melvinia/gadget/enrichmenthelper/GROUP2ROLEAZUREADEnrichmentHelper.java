/*
 * Enriches a history entry that links an AzureAD group to an AzureAD role. It records the group
 * name as the source and the role name as the target under status "1". After a "success" reply, it
 * replaces the entry's data with XML holding the system name, the group name and the role name.
 * Only the group name is required; without it the entry gets empty fields and status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class GROUP2ROLEAZUREADEnrichmentHelper implements EnrichmentHelper {

    public GROUP2ROLEAZUREADEnrichmentHelper(){
    }

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String targetobjecttype = "AZUREADROLE";
        String sourceobjecttype = "AZUREADGROUP";
        // The group uses relationship "OWNS_GROUP" and the role uses "OWNS_ROLE", both under label
        // "System" and the same systemid.
        String groupname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"AzureADGroup","System","OWNS_GROUP",systemid,"name");
        String rolename = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"AzureADRole","System","OWNS_ROLE",systemid,"name");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        // rolename is not checked, so a role that is not found still yields status "1" with a null
        // or empty target.
        if (groupname!=null && !groupname.equals("")){
            // The names are passed as they are, without doubling backslashes.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, groupname, sourceobjecttype, rolename, targetobjecttype, id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                // New XML replaces the original payload, in the order systemname, sourceobject
                // with groupname, then targetobject with rolename.
                XML newdata = new XML("data");
                newdata.appendNode("systemname",systemname);
                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("groupname",groupname);
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("rolename",rolename);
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
            // A missing group name sends the entry here with empty fields and status "2".
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" could not be enriched.");
            }
        }
    }

}
