/*
 * Enriches a membership history event whose source is either an Azure AD user or an Azure AD group
 * and whose target is an Azure AD group. The user id, user name and group name are all looked up
 * with the same source unique id. The target group's name uses the target unique id, and the
 * system name is read up front. A found user id takes precedence and adds person data; otherwise a
 * found group name is used. If neither is found, the entry gets status "2" and blank fields. On a
 * "success" reply, the matched branch also writes an XML document with the source and target names
 * as the entry's data.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class LICENSEPLAN2SERVICEPLANAZUREADEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) throws Exception {
        // Fill variables
        String targetobjecttype = "AZUREADGROUP";
        String sourceobjecttype = "SECURITYPRINCIPAL";

        String useruniqueid = sourceobjectuniqueid;

        String userid;
        String username;

        userid = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "AzureADUser", "System", "OWNS_USER", systemid, "userid");
        username = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "AzureADUser", "System", "OWNS_USER", systemid, "name");

        // This uses the same source unique id as the user lookups; both lookups run, and the
        // branches below prefer the user result.
        String groupuniqueid = sourceobjectuniqueid;

        String groupname = historyEnrichmentHelper.getPropertyValueFromDB(groupuniqueid, "AzureADGroup", "System", "OWNS_GROUP", systemid, "name");

        String targetgroupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "AzureADGroup", "System", "OWNS_GROUP", systemid, "name");

        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        // Status "2" is written only when both the user id and the group name are null or empty;
        // the target group name is not checked.
        if ((userid == null || userid.equals("")) && (groupname == null || groupname.equals(""))) {
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else if (userid != null && !userid.equals("")) {
            // Backslashes in userid are doubled, e.g. u\1 becomes u\\1; this value appears only in
            // the XML data, while username is passed unchanged.
            userid = userid.replace("\\", "\\\\");
            
            // Person data is looked up by the user unique id.
            String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "uniqueid");
            String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "surname");
            String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "givenname");
            
            // Both a real null and the text "null" are turned into the empty string, so the
            // replace calls below never see null.
            if (personuniqueid == null || personuniqueid.equals("null")) {
                personuniqueid = "";
            }
            
            if (personsurname == null || personsurname.equals("null")) {
                personsurname = "";
            }

            if (persongivenname == null || persongivenname.equals("null")) {
                persongivenname = "";
            }
            
            persongivenname = persongivenname.replace("\\", "\\\\");

            personsurname = personsurname.replace("\\", "\\\\");

            // The full name is "surname, givenname", e.g. Doe and Jane give "Doe, Jane"; if either
            // part is empty the full name stays empty rather than showing one half.
            String personfullname = "";

            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }

            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, username, sourceobjecttype, targetgroupname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                // The user XML carries username and userid under sourceobject and the target group
                // name under targetobject; person data goes only to updateHistoryEntry.
                XML newdata = new XML("data");
                newdata.appendNode("systemname", systemname);

                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("username", username);
                sourceobject.appendNode("userid", userid);

                XML targetobject = new XML("targetobject");
                targetobject.appendNode("groupname", targetgroupname);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);

                // Update the history entry
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

                // The nodes are detached after their serialized text has been handed to
                // updateHistoryEntryData.
                sourceobject.detach();
                sourceobject = null;

                targetobject.detach();
                targetobject = null;

                newdata.detach();
                newdata = null;

                log.info("History entry " + id + " successfully enriched.");
            }
        } else if (groupname != null && !groupname.equals("")) {
            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, groupname, sourceobjecttype, targetgroupname, targetobjecttype, id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                // In the group branch the XML has the same layout, but the source holds only
                // groupname, and no person data or id is written.
                XML newdata = new XML("data");
                newdata.appendNode("systemname", systemname);

                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("groupname", groupname);

                XML targetobject = new XML("targetobject");
                targetobject.appendNode("groupname", targetgroupname);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);

                // Update the history entry
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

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
