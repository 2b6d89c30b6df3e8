/*
 * Fills in a history entry that links a distribution group to a user of type USER, identified by
 * the target unique id. Unlike the Entra ID variant, the user's id and name are looked up through
 * the mailbox system given by systemid. With no user id the entry gets status "2". Otherwise the
 * entry is written with status "1", the group name and person details, and on "success" a data XML
 * is stored as a second, separate write.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class DISTGROUP2MANAGEREnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "DISTRIBUTIONGROUP";
        String targetobjecttype = "USER";
        String useruniqueid = targetobjectuniqueid;
        // Both user lookups take systemid, so a user that exists only in another mailbox system
        // yields no id and the entry gets status "2".
        String userid = plugin.getUserPropertyByMailboxSystem(useruniqueid, "User", systemid, "userid");
        String username = plugin.getUserPropertyByMailboxSystem(useruniqueid, "User", systemid, "name");
        String distributiongroupname = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "Distributiongroup" , "System", "OWNS_DISTRIBUTIONGROUP", systemid, "name");
        String systemname = plugin.getSystemNameById(systemid);
        // A null username or group name does not prevent enrichment; only the user id is required.
        if (userid == null || userid.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }

        else {
            // Backslashes are doubled, e.g. a\b becomes a\\b; nullable values are escaped only
            // when present.
            userid = userid.replace("\\", "\\\\");
            if (username != null) {
                username = username.replace("\\", "\\\\");
            }
            if (distributiongroupname != null) {
                distributiongroupname = distributiongroupname.replace("\\", "\\\\");
            }
            String personuniqueid = plugin.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
            String personsurname = plugin.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
            String persongivenname = plugin.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
            // A person value of null or the text "null" is replaced by "" so later replace calls
            // and concatenation cannot hit null.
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
            String personfullname = "";
            // The full name is set only when both surname and given name are non-empty, e.g. S and
            // G give "S, G".
            if (!(personsurname.equals("") || persongivenname.equals(""))) {
                personfullname = personsurname + ", " + persongivenname;
            }
            String success = plugin.updateHistoryEntry(systemname, distributiongroupname, sourceobjecttype, username, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
            if (success.equalsIgnoreCase("success")) {
                // The XML is assembled only after the entry update succeeded, with systemname
                // first, then sourceobject and targetobject.
                XML newdata = new XML("data");
                newdata.appendNode("systemname", systemname);
                XML sourceobject = new XML("sourceobject");
                XML targetobject = new XML("targetobject");
                sourceobject.appendNode("distributiongroupname", distributiongroupname);
                targetobject.appendNode("username", username);
                targetobject.appendNode("userid", userid);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                plugin.updateHistoryEntryData(id, thisaction, newdata.toString());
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
