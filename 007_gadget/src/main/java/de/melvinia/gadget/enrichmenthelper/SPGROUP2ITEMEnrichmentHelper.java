/*
 * Enriches a history entry that links an item (source) to a SharePoint group (target). It looks up
 * the group's id and name and the item's name under systemid. Only the group id is required. On
 * success the main entry gets the item and group names, followed by a detail XML with the group,
 * the item and the event properties; DELETE events keep only the level. No person data is fetched,
 * and a missing group id writes the entry blank with status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SPGROUP2ITEMEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
                       String data) throws Exception {
        String sourceobjecttype = "ITEM";
        String targetobjecttype = "SPGROUP";

        // Get group relevant data from DB
        String spgroupid = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SPGroup", "SharePoint", "OWNS_GROUP", systemid, "spgroupid");
        String spgroupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SPGroup", "SharePoint", "OWNS_GROUP", systemid, "name");

        // Get item relevant data from DB
        String itemname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Item", "SharePoint", "OWNS_ITEM", systemid, "name");

        // Get system relevant data from DB
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        // Neither itemname nor spgroupname is checked; each is passed on even if null.
        if (spgroupid != null && !spgroupid.equals("")) {
            // Prepare id for writing to database
            spgroupid = spgroupid.replace("\\", "\\\\");

            // The main entry takes names, not ids; the masked spgroupid appears only in the detail
            // XML.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, itemname, sourceobjecttype, spgroupname, targetobjecttype, id, "1", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {

                // Extract additional event relevant data from XML data and add to history database
                XML properties = new XML(data).findChildNode("properties");

                // Store detailed information
                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                XML targetobject = new XML("targetobject");

                // The group contributes both its name and its masked id to the detail XML, while
                // the item contributes only its name.
                sourceobject.appendNode("spgroupname", spgroupname);
                sourceobject.appendNode("spgroupid", spgroupid);
                targetobject.appendNode("itemname", itemname);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                // DELETE events rebuild the properties from the level alone. Other events copy the
                // properties child parsed from the event data.
                if (eventtype.equalsIgnoreCase("DELETE")) {
                    XML newpdata = new XML(data);
                    String level = newpdata.findNode("level").getText();
                    XML newproperties = new XML("properties");
                    newproperties.appendNode("level", level);
                    newdata.appendXML(newproperties);
                } else {
                    newdata.appendXML(properties);
                }
                // The serialized XML is stored as the entry's data, keyed by the same id and
                // action as the main update.
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

                // Tidy up
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;

                // Logged only after the detail write has returned.
                log.info("History entry " + id + " successfully enriched.");
            }
        } else {
            // Status "2" with all descriptive fields empty, reached only when the group id is null
            // or empty.
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
    }
}
