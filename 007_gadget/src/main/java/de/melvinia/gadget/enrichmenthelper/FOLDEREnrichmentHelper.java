/*
 * Enriches a history entry about a single folder by writing the folder's id and the system name
 * into it with status "1". For MODIFY events it also appends the folder's current name to the
 * event data. On DELETE the id comes from the folderid node of the payload; otherwise it is read
 * from the graph via getPropertyValueFromDB. Without an id, the entry is updated with empty fields
 * and status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class FOLDEREnrichmentHelper implements EnrichmentHelper {

    public FOLDEREnrichmentHelper(){
    }

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data){
        String sourceobjecttype = "FOLDER";
        String folderid = "";
        // For a DELETE, the payload is the only source of the id used here.
        if (eventtype.equalsIgnoreCase("DELETE")){
            XML newdata = new XML(data);
            folderid = newdata.findNode("folderid").getText();
        } else {
            // The lookup passes the folder's uniqueid, label "Folder", owner "System",
            // relationship "OWNS_FOLDER", the systemid and the property "folderid".
            folderid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"folderid");
        }
        // Both null and "" send the entry to the status "2" branch.
        if (folderid!=null && !folderid.equals("")){
            // Each backslash is doubled, so x\y becomes x\\y.
            folderid = folderid.replace("\\","\\\\");
            // The system name is looked up only once an id is known.
            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, folderid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                if (success.equalsIgnoreCase("success")){
                    log.info("History entry "+id+" successfully enriched.");
                    if (eventtype.equalsIgnoreCase("MODIFY")){
                        // The name is read with the same lookup as the id, only with the property
                        // "name".
                        String namestring = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Folder","System","OWNS_FOLDER",systemid,"name");
                        XML newdata = new XML(data);
                        XML name = new XML("name");
                        // The text "null" and the empty string both give the name element empty
                        // text.
                        if (namestring!=null && !namestring.equals("null") && !namestring.equals("")){
                            name.setText(namestring);
                        } else {
                            name.setText("");
                        }
                        // The name is added to the original payload, which keeps its existing
                        // content.
                        newdata.appendXML(name);
                        historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
                        name.detach();
                        name = null;
                        newdata.detach();
                        newdata = null;
                    }
                }
            }
        } else {
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" could not be enriched.");
            }
        }
    }

}
