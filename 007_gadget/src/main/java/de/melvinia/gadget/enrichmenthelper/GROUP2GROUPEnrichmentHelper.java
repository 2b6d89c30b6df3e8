/*
 * Enriches a history entry linking two groups of one system. It reads both groups' groupid and
 * name from the graph and records the two ids, typed GROUP, with the system name under status "1".
 * On "success" it replaces the entry's data with new XML holding the system name plus a
 * sourceobject and a targetobject, each with groupid and groupname. If either group id is missing,
 * the entry gets empty fields and status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class GROUP2GROUPEnrichmentHelper implements EnrichmentHelper {

    public GROUP2GROUPEnrichmentHelper(){
    }

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data){
        String sourceobjecttype = "GROUP";
        String targetobjecttype = "GROUP";
        // The lookups pass the uniqueid, label "Group", owner "System", relationship "OWNS_GROUP",
        // the systemid and the property to return.
        String sourcegroupid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Group","System","OWNS_GROUP",systemid,"groupid");
        String sourcegroupname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Group","System","OWNS_GROUP",systemid,"name");
        String targetgroupid = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Group","System","OWNS_GROUP",systemid,"groupid");
        String targetgroupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Group","System","OWNS_GROUP",systemid,"name");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        // Only the two group ids must be present; null names still go into the XML.
        if (sourcegroupid!=null && !sourcegroupid.equals("") && targetgroupid!=null && !targetgroupid.equals("")){
            // Doubling turns g\1 into g\\1, and the doubled ids are the ones stored both in the
            // entry and in the data XML.
            sourcegroupid = sourcegroupid.replace("\\","\\\\");
            targetgroupid = targetgroupid.replace("\\","\\\\");
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, sourcegroupid, sourceobjecttype, targetgroupid, targetobjecttype, id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" successfully enriched.");
                // The data is built fresh, so the original payload is discarded. The systemname
                // element comes first, followed by sourceobject and then targetobject.
                XML newdata = new XML("data");
                newdata.appendNode("systemname",systemname);
                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("groupid",sourcegroupid);
                sourceobject.appendNode("groupname",sourcegroupname);
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("groupid",targetgroupid);
                targetobject.appendNode("groupname",targetgroupname);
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
            // Either group id missing leads here, and the entry gets empty fields with status "2".
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" could not be enriched.");
            }
        }
    }

}
