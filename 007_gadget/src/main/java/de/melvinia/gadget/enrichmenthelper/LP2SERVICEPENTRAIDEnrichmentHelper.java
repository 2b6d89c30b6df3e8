/*
 * Enriches a history event that relates an Entra ID service plan (source) to an Entra ID license
 * plan (target). Before any check, the code reads the service plan's name, the license plan's
 * name_en property and the system name from the database. Status "2" with blank fields is written
 * only when both names are null or empty. Otherwise the entry receives both names and types with
 * status "1". After a "success" reply, an XML document with the two names becomes the entry's
 * data.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class LP2SERVICEPENTRAIDEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) throws Exception {
        // Fill variables
        String targetobjecttype = "ENTRAIDLICENSEPLAN";
        String sourceobjecttype = "ENTRAIDSERVICEPLAN";

        String serviceplanuniqueid = sourceobjectuniqueid;

        String serviceplanname;

        serviceplanname = historyEnrichmentHelper.getPropertyValueFromDB(serviceplanuniqueid, "EntraIDServicePlan", "System", "OWNS_SERVICEPLAN", systemid, "name");

        String licensceplanuniqueid = targetobjectuniqueid;

        String licensceplanname = historyEnrichmentHelper.getPropertyValueFromDB(licensceplanuniqueid, "EntraIDLicensePlan", "System", "OWNS_LICENSEPLAN", systemid, "name_en");

        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        // One found name is enough. For example, a set license plan name with an empty service
        // plan name still takes the else branch, and the empty service plan name is stored.
        if ((serviceplanname == null || serviceplanname.equals("")) && (licensceplanname == null || licensceplanname.equals(""))) {
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else {
            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, serviceplanname, sourceobjecttype, licensceplanname, targetobjecttype, id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                // The XML holds serviceplanname under sourceobject and licensceplanname under
                // targetobject, with the names exactly as looked up and no backslash doubling.
                XML newdata = new XML("data");
                newdata.appendNode("systemname", systemname);

                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("serviceplanname", serviceplanname);

                XML targetobject = new XML("targetobject");
                targetobject.appendNode("licensceplanname", licensceplanname);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);

                // Update the history entry
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

                // Detaching happens after the serialized string has been stored, so it does not
                // alter the saved data.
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
