/*
 * Enriches a history entry that links an Entra ID user (source) to an Entra ID group (target). It
 * looks up both ids and names under the owning system and proceeds only when both ids are present.
 * It then writes the main entry with the user's person data, followed by a detail XML naming the
 * system, the user and the group. If either id is missing, the entry is written blank with status
 * "2". Unlike its siblings, this method declares no checked exceptions.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SP2GROUPENTRAIDEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
            String data) {
        String sourceobjecttype = "ENTRAIDUSER";
        String targetobjecttype = "ENTRAIDGROUP";

        // Get user relevant data from DB
        String userid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDUser", "System", "OWNS_USER", systemid, "userid");
        String username = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDUser", "System", "OWNS_USER", systemid, "name");

        // Get group relevant data from DB
        String groupid = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "EntraIDGroup", "System", "OWNS_GROUP", systemid, "groupid");
        String groupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "EntraIDGroup", "System", "OWNS_GROUP", systemid, "name");

        // Get system relevant data from DB
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        // Only the two ids are required; username and groupname may be null and are passed on as
        // they are.
        if (groupid != null && !groupid.equals("") && userid != null && !userid.equals("")) {
            // Prepare ids for writing to database
            groupid = groupid.replace("\\", "\\\\");
            // For example, "CORP\jdoe" becomes "CORP\\jdoe" before it is stored in the entry and
            // in the XML.
            userid = userid.replace("\\", "\\\\");

            // Try to get person data of the user
            String personuniqueid, personsurname, persongivenname;
            // Person data is keyed by the source uniqueid, the user, whereas the share and mailbox
            // helpers key it by the target.
            personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "uniqueid");
            personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "surname");
            persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "givenname");

            // Null or the text "null" becomes empty, so the concatenation and replace calls below
            // never see null.
            if (personuniqueid == null || personuniqueid.equals("null")) {
                personuniqueid = "";
            }

            if (personsurname == null || personsurname.equals("null")) {
                personsurname = "";
            }

            if (persongivenname == null || persongivenname.equals("null")) {
                persongivenname = "";
            }

            // Prepare names for writing to database
            String personfullname = "";
            // Surname "Doe" and given name "Jane" give "Doe, Jane". Masking is applied to the
            // joined name, not to each part separately.
            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }
            personfullname = personfullname.replace("\\", "\\\\");
            personuniqueid = personuniqueid.replace("\\", "\\\\");

            // Here the person uniqueid and full name fill the two slots after the action, and the
            // last two slots are empty; the share and mailbox helpers use the opposite layout.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, userid, sourceobjecttype, groupid, targetobjecttype, id, "1", thisaction, personuniqueid, personfullname, "", "");
            if (success.equalsIgnoreCase("success")) {
                // Store detailed information in the history entry data
                XML newdata = new XML("data");
                // This detail XML carries the system name and contains no properties copied from
                // the event data.
                newdata.appendNode("systemname", systemname);

                XML sourceobject = new XML("sourceobject");
                // The username is added as looked up, without backslash masking.
                sourceobject.appendNode("username", username);
                // The XML gets the masked ids, so a backslash in an id appears doubled.
                sourceobject.appendNode("userid", userid);
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("groupid", groupid);
                targetobject.appendNode("groupname", groupname);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

                // Tidy up
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;

                // The success message is logged only after the detail write has returned.
                log.info("History entry " + id + " successfully enriched.");
            }
        } else {
            // Status "2" with all descriptive fields blank, written whenever the user or group id
            // is missing.
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
    }
}
