package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Functions used for the enrichment of a DISK2FILESERVER Relationship entry
 */
public class DISK2FILESERVEREnrichmentHelper implements EnrichmentHelper {

    /**
     * Enriches a DISK2FILESERVER relationship entry: the source folder and the target System name,
     * plus XML data holding both.
     */
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype="FOLDER";
        String targetobjecttype="FILESERVER";
        // Get the folder id and name of the source object of the OWNS_FOLDER Relationship
        String sourcefolderid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"folderid");
        String sourcefoldername = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"name");
        // Determine the name of the target System object
        QueryParameters queryParameters = new QueryParameters();
        // The uniqueid is passed as a query parameter rather than concatenated into the query
        // text.
        String targetid= CollectorEngine.systemdb.getString("match(f:System{uniqueid:"+queryParameters.addParameter("uniqueid",targetobjectuniqueid,"f")+"}) return f.name as targetid","targetid", queryParameters.getQueryParameters());
        // Retrieve the other enriched properties of the history entry
        String systemname= historyEnrichmentHelper.getSystemNameById(systemid);
        // Both the folder id and the target name must be non-null and non-empty; otherwise the
        // entry is marked "2".
        if (sourcefolderid!=null && !sourcefolderid.equals("") && targetid!=null && !targetid.equals("")) {
            sourcefolderid= sourcefolderid.replace("\\", "\\\\");
            targetid= targetid.replace("\\", "\\\\");
            // Update the history entry with its enriched properties
            String success= historyEnrichmentHelper.updateHistoryEntry(systemname,sourcefolderid,sourceobjecttype,targetid,targetobjecttype,id,"1",thisaction,"","","","");
            // The XML data is written only after the first update succeeds.
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry "+id+" successfully enriched.");
                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("name",sourcefoldername);
                // The folder id put here already carries the backslash masking, while the folder
                // name is stored unmasked.
                sourceobject.appendNode("id",sourcefolderid);

                XML targetobject = new XML("targetobject");
                // The target name is also the escaped value.
                targetobject.appendNode("name",targetid);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                historyEnrichmentHelper.updateHistoryEntryData(id,thisaction,newdata.toString());
                sourceobject.detach();sourceobject=null;
                targetobject.detach();targetobject=null;
                newdata.detach();newdata=null;
            }
        } else {
            // If either of the id or name values are unknown, errorcode "2" (entry could not be enriched)
            String success= historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","","");
            if (success.equalsIgnoreCase("success")) log.info("History entry "+id+" could not be enriched.");
        }
    }

}
