/*
 * Fills in a history entry that links a distribution group to an Entra ID user, identified by the
 * target unique id. It reads the user's id and name, the group name under the owning system, and
 * the system name. With no user id the entry gets status "2"; otherwise it gets status "1" plus
 * person details. Only when that update reports "success" is a data XML built and stored through
 * updateHistoryEntryData, so the two writes always run in that order.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class DISTGROUP2ENTRAIDMANAGEREnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "DISTRIBUTIONGROUP";
        String targetobjecttype = "ENTRAIDUSER";
        String useruniqueid = targetobjectuniqueid;
        // User properties are read without a system id, through the tenant that owns the user,
        // while the group name below is scoped to systemid.
        String userid = plugin.getPropertyValueWithoutSystemidFromDB(useruniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "userid");
        String username = plugin.getPropertyValueWithoutSystemidFromDB(useruniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "name");
        String distributiongroupname = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "Distributiongroup" , "System", "OWNS_DISTRIBUTIONGROUP", systemid, "name");
        String systemname = plugin.getSystemNameById(systemid);
        // Only a missing or empty user id stops enrichment; a null username or group name is
        // passed on as is.
        if (userid == null || userid.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }

        else {
            // Each backslash is doubled, so a\b becomes a\\b; username and group name are escaped
            // only when not null.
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
            // The literal text "null" from the person lookup counts as absent and becomes an empty
            // string.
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
            // Both parts are needed, e.g. surname S and given name G give "S, G"; if either is
            // empty the full name stays "".
            if (!(personsurname.equals("") || persongivenname.equals(""))) {
                personfullname = personsurname + ", " + persongivenname;
            }

            String success = plugin.updateHistoryEntry(systemname, distributiongroupname, sourceobjecttype, username, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
            if (success.equalsIgnoreCase("success")) {
                // The stored XML holds systemname, sourceobject with the group name, and
                // targetobject with username and userid, all using the escaped values.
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
