/*
 * Enriches one history entry about a file by finding the file's id, writing it with the system
 * name into the entry through HistoryEnrichmentHelper, and, for MODIFY events, adding the file's
 * current name to the entry's data XML. On DELETE the id is read from the event payload; for other
 * events it is read from the system graph. If no id is found, the entry is still updated, but with
 * empty fields and status "2" instead of "1". The later steps run only when updateHistoryEntry
 * answers "success" (case-insensitive).
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class FILEEnrichmentHelper implements EnrichmentHelper {

    /**
     * The entry is identified by id and thisaction, the file by systemid plus
     * sourceobjectuniqueid, and data is the raw event XML; targetobjectuniqueid and objectcode are
     * not read here.
     */
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "FILE";
        String fileid = "";
        // DELETE takes the id from the fileid node of the incoming payload instead of querying the
        // graph.
        if (eventtype.equalsIgnoreCase("DELETE")){
            XML newdata = new XML(data);
            fileid = newdata.findNode("fileid").getText();
        } else {
            QueryParameters queryParameters = new QueryParameters();
            // This matches a File with this uniqueid under a Folder owned by the System with this
            // systemid. The two values are registered in queryParameters, and that parameter map
            // is passed along with the query text.
            fileid = CollectorEngine.systemdb.getString("match(f:File{uniqueid:"+queryParameters.addParameter("uniqueid",sourceobjectuniqueid, "f")+"})<-[:HAS_FILE]-(:Folder)<-[:OWNS_FOLDER]-(s:System{systemid:"+queryParameters.addParameter("systemid",systemid, "s")+"}) return f.fileid as fileid", "fileid", queryParameters.getQueryParameters());
        }
        // The system name is resolved before the id check, so it is also looked up on the fallback
        // path, which then does not use it.
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        // Both null and "" count as no id found and lead to the status "2" branch.
        if (fileid!=null && !fileid.equals("")){
            // Each backslash is doubled before the id is passed on, so C:\dir\a.txt becomes
            // C:\\dir\\a.txt.
            fileid = fileid.replace("\\","\\\\");
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, fileid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                if (success.equalsIgnoreCase("success")){
                    log.info("History entry "+id+" successfully enriched.");
                    if (eventtype.equalsIgnoreCase("MODIFY")){
                        QueryParameters queryParameters = new QueryParameters();
                        // This is the same match as the id query, but it returns the file's name.
                        String namestring = CollectorEngine.systemdb.getString("match(f:File{uniqueid:"+queryParameters.addParameter("uniqueid",sourceobjectuniqueid, "f")+"})<-[:HAS_FILE]-(:Folder)<-[:OWNS_FOLDER]-(s:System{systemid:"+queryParameters.addParameter("systemid",systemid, "s")+"}) return f.name as name", "name", queryParameters.getQueryParameters());
                        XML newdata = new XML(data);
                        XML name = new XML("name");
                        // The literal text "null" is treated like a missing name, so the name
                        // element gets empty text.
                        if (namestring!=null && !namestring.equals("null") && !namestring.equals("")){
                            name.setText(namestring);
                        } else {
                            name.setText("");
                        }
                        // The name element is appended to the original payload, so the stored data
                        // keeps its old content plus the name.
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
            // The fallback clears the enrichment fields and passes status "2"; the log line
            // depends on a "success" reply.
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")){
                log.info("History entry "+id+" could not be enriched.");
            }
        }
    }
}
