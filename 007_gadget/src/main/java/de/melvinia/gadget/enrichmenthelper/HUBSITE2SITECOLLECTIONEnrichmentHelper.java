/*
 * Enriches a history event that links a hub site collection (source) to a site collection
 * (target); both are typed SITECOLLECTION. Before any check, the code reads both sides' ids and
 * names from the database through the OWNS_SITECOLLECTION relation from SharePoint, and it also
 * reads the system name. Only the target site id decides the outcome. An empty or null id gives
 * status "2" with blank fields; otherwise the entry gets the system name, the hub site name and
 * the site name with status "1". After a "success" reply, an XML document holding both names and
 * ids is written as the entry's data.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class HUBSITE2SITECOLLECTIONEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) throws Exception {
        // FIll variables
        String sourceobjecttype = "SITECOLLECTION";
        String targetobjecttype = "SITECOLLECTION";

        // The event's source is the hub site and its target is the site, so the two unique ids are
        // renamed to match.
        String hubsiteuniqueid = sourceobjectuniqueid;
        String siteuniqueid = targetobjectuniqueid;

        String siteid = historyEnrichmentHelper.getPropertyValueFromDB(siteuniqueid, "SiteCollection", "SharePoint", "OWNS_SITECOLLECTION", systemid, "sitecollectionid");
        String sitename = historyEnrichmentHelper.getPropertyValueFromDB(siteuniqueid, "SiteCollection", "SharePoint", "OWNS_SITECOLLECTION", systemid, "name");
        String hubsiteid = historyEnrichmentHelper.getPropertyValueFromDB(hubsiteuniqueid, "SiteCollection", "SharePoint", "OWNS_SITECOLLECTION", systemid, "sitecollectionid");
        String hubsitename = historyEnrichmentHelper.getPropertyValueFromDB(hubsiteuniqueid, "SiteCollection", "SharePoint", "OWNS_SITECOLLECTION", systemid, "name");

        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        // The hub site's id and name are not checked here; only siteid decides the branch.
        if (siteid == null || siteid.equals("")) {

            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }

        } else {
            // Doubling backslashes affects only the siteid written into the XML data, not the
            // names passed to updateHistoryEntry.
            siteid = siteid.replace("\\", "\\\\");

            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, hubsitename, sourceobjecttype, sitename, targetobjecttype, id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                // Builds a data element with systemname, then a sourceobject child with
                // hubsitename and hubsiteid, and a targetobject child with sitename and siteid.
                XML newdata = new XML("data");
                newdata.appendNode("systemname", systemname);

                XML sourceobject = new XML("sourceobject");
                XML targetobject = new XML("targetobject");
                
                sourceobject.appendNode("hubsitename", hubsitename);
                sourceobject.appendNode("hubsiteid", hubsiteid);

                targetobject.appendNode("sitename", sitename);
                targetobject.appendNode("siteid", siteid);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);

                // Update the history entry
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

                // The nodes are detached only after toString has been passed to
                // updateHistoryEntryData, so the serialized data is already complete.
                sourceobject.detach();
                sourceobject = null;
                
                targetobject.detach();
                targetobject = null;
                
                newdata.detach();
                newdata = null;
                
                log.info("History entry " + id + " successfully enriched.");
            }

        }
    }
}
