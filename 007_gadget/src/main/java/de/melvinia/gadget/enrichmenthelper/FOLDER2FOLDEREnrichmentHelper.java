/*
 * Enriches a history entry that links two folders of the same system. It reads the folderid and
 * name of both folders through getPropertyValueFromDB and writes both ids with the system name
 * into the entry with status "1". After a "success" reply, it replaces the entry's data with a
 * freshly built XML document holding a sourceobject and a targetobject, each with a name and an
 * id. If either id is missing, the entry gets empty fields and status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class FOLDER2FOLDEREnrichmentHelper implements EnrichmentHelper {

    public FOLDER2FOLDEREnrichmentHelper(){
    }

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data){
        String sourceobjecttype = "FOLDER";
        String targetobjecttype = "FOLDER";
        // Each lookup passes the object's uniqueid, the node label "Folder", the owner label
        // "System", the relationship "OWNS_FOLDER", the systemid and the property to return.
        String sourcefolderid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"folderid");
        String sourcefoldername = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"name");
        String targetfolderid = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"folderid");
        String targetfoldername = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"name");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        // Only the two ids are required; the names may be null or empty and are still written into
        // the XML.
        if (sourcefolderid!=null && !sourcefolderid.equals("") && targetfolderid!=null && !targetfolderid.equals("")){
            // Backslashes are doubled (a\b becomes a\\b), and these doubled ids are also what goes
            // into the id elements below.
            sourcefolderid = sourcefolderid.replace("\\","\\\\");
            targetfolderid = targetfolderid.replace("\\","\\\\");
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, sourcefolderid, sourceobjecttype, targetfolderid, targetobjecttype, id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" successfully enriched.");
                // The data is rebuilt from scratch rather than extended, so anything in the
                // original event payload is dropped. The result is data containing sourceobject
                // and targetobject in that order.
                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("name",sourcefoldername);
                sourceobject.appendNode("id",sourcefolderid);
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("name",targetfoldername);
                targetobject.appendNode("id",targetfolderid);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;
            }
        } else {
            // Either id missing leads here, and the entry gets empty fields with status "2".
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" could not be enriched.");
            }
        }
    }

}
