/*
 * Enriches a history entry that links a mailbox (source) to a security principal (target). The
 * principal is resolved against Active Directory domain users first and groups second, without
 * using systemid. The chosen id and name, the mailbox name and any person data go into the main
 * entry. On success, a detail XML records the mailbox, the principal under user or group tags, and
 * the event properties; DELETE events keep only the level. If neither id is found, the entry is
 * written blank with status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SP2MAILBOXEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
                       String data) throws Exception {
        String sourceobjecttype = "MAILBOX";
        String targetobjecttype = "SECURITYPRINCIPAL";

        // The security principal is the target object
        String spuniqueid = targetobjectuniqueid;

        // Get user relevant data from DB
        String userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "User", "ActiveDirectoryDomain", "OWNS_USER", "userid");
        String username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "User", "ActiveDirectoryDomain", "OWNS_USER", "name");

        // Get group relevant data from DB
        String groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "Group", "ActiveDirectoryDomain", "OWNS_GROUP", "groupid");
        String groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "Group", "ActiveDirectoryDomain", "OWNS_GROUP", "name");

        // Get mailbox relevant data from DB
        String mailboxname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Mailbox", "System", "OWNS_MAILBOX", systemid, "name");

        // Get system relevant data from DB
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        boolean isuser = false;
        boolean isgroup = false;
        String spid = "";
        String spname = "";
        // The user wins when both ids are present. isuser and isgroup record which branch ran, and
        // the XML below uses them to choose its tag names.
        if ((userid != null && !userid.equals("")) || (groupid != null && !groupid.equals(""))) {
            if (userid != null && !userid.equals("")) {
                spid = userid;
                spname = username;
                isuser = true;
            } else if (groupid != null && !groupid.equals("")) {
                spid = groupid;
                spname = groupname;
                isgroup = true;
            }
        }

        // spid starts as "", so this is false exactly when neither branch above ran.
        if (spid != null && !spid.equals("")) {
            // Prepare id for writing to database
            spid = spid.replace("\\", "\\\\");

            // Get person data of the security principal
            String personuniqueid, personsurname, persongivenname;
            // Fetched for group principals too; nothing here checks isuser before the person
            // lookup.
            personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
            personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
            persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
            // Null or the text "null" becomes empty, so the replace calls below never run on null.
            if (personuniqueid == null || personuniqueid.equals("null")) {
                personuniqueid = "";
            }
            if (personsurname == null || personsurname.equals("null")) {
                personsurname = "";
            }
            if (persongivenname == null || persongivenname.equals("null")) {
                persongivenname = "";
            }
            // Each part is masked before joining: "Doe" and "Jane" give "Doe, Jane"; if either
            // part is empty, the full name stays empty.
            persongivenname = persongivenname.replace("\\", "\\\\");
            personsurname = personsurname.replace("\\", "\\\\");
            String personfullname = "";
            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }

            // The target slot takes spname, the display name, rather than the masked id. The
            // person fields go in the last two slots.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, mailboxname, sourceobjecttype, spname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
            if (success.equalsIgnoreCase("success")) {

                // Extract additional event relevant data from XML data and add to history database
                XML properties = new XML(data).findChildNode("properties");

                // Store detailed information
                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                XML targetobject = new XML("targetobject");

                // spid here is the masked id, so a backslash in it appears doubled in the XML.
                sourceobject.appendNode("mailboxname", mailboxname);
                if (isuser) {
                    targetobject.appendNode("username", spname);
                    targetobject.appendNode("userid", spid);
                } else if (isgroup) {
                    targetobject.appendNode("groupname", spname);
                    targetobject.appendNode("groupid", spid);
                }

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                // DELETE events keep only the level, read from anywhere in the event data. Other
                // events copy the whole properties child parsed above.
                if (eventtype.equalsIgnoreCase("DELETE")) {
                    XML newpdata = new XML(data);
                    String level = newpdata.findNode("level").getText();
                    XML newproperties = new XML("properties");
                    newproperties.appendNode("level", level);
                    newdata.appendXML(newproperties);
                } else {
                    newdata.appendXML(properties);
                }
                // This stores the serialized XML as the entry's data, under the same id and action
                // as the main update.
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

                // Tidy up
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;

                // Logged only once the detail write has returned.
                log.info("History entry " + id + " successfully enriched.");
            }
        } else {
            // Written with status "2" and empty fields when no domain user or group id was found
            // for the target.
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
    }
}
