/*
 * Enriches a history entry about a SharePoint item and a security principal given by the target
 * unique id. The principal is looked up both as a tenant-owned Entra ID user and as a group; the
 * user wins when both exist, and with neither the entry gets status "2". Otherwise the item name,
 * principal name and person details are written with status "1". On "success" a data XML is stored
 * with the principal under sourceobject, the item under targetobject, and a properties block from
 * the event data.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDSP2ITEMEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper plugin, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype = "ITEM";
        String targetobjecttype = "SECURITYPRINCIPAL";
        String spuniqueid = targetobjectuniqueid;
        // All four principal lookups use the same unique id and run before any choice is made.
        String userid = plugin.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "userid");
        String username = plugin.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "name");
        String groupid = plugin.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "groupid");
        String groupname = plugin.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
        String itemname = plugin.getPropertyValueFromDB(sourceobjectuniqueid, "Item" , "SharePoint", "OWNS_ITEM", systemid, "name");
        String systemname = plugin.getSystemNameById(systemid);
        String spid = "";
        String spname = "";
        // These flags record which lookup supplied spid, so the XML uses matching node names; at
        // most one is set.
        boolean isuser = false;
        boolean isgroup = false;
        if ((userid != null && !userid.equals("")) || (groupid != null && !groupid.equals(""))) {
            // Example: a non-empty user id selects the user even if a group id exists; with an
            // empty user id and group id g1, the group is used.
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
        // spid is still "" when neither lookup returned an id.
        if (spid == null || spid.equals("")) {
            String success = plugin.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }

        else {
            // Only spid is escaped, e.g. a\b becomes a\\b; spname and itemname are written as
            // returned, and may be null.
            spid = spid.replace("\\", "\\\\");
            String personuniqueid = plugin.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
            String personsurname = plugin.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
            String persongivenname = plugin.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
            // A null result or the text "null" from the person lookup becomes "".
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
            // The full name is built only when both parts are non-empty, e.g. S and G give "S, G".
            if (!(personsurname.equals("") || persongivenname.equals(""))) {
                personfullname = personsurname + ", " + persongivenname;
            }

            String success = plugin.updateHistoryEntry(systemname, itemname, sourceobjecttype, spname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
            if (success.equalsIgnoreCase("success")) {
                // The event data's properties child is parsed before the event type is checked, so
                // this also runs on DELETE, where it is not used.
                XML properties = new XML(data).findChildNode("properties");
                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                // Node names follow the principal kind: username and userid for a user, groupname
                // and groupid for a group.
                if (isuser) {
                    sourceobject.appendNode("username", spname);
                    sourceobject.appendNode("userid", spid);
                } else if (isgroup) {
                    sourceobject.appendNode("groupname", spname);
                    sourceobject.appendNode("groupid", spid);
                }
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("itemname", itemname);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                // On DELETE only the level value, found in the event data, is copied into a new
                // properties node; other events append the whole properties child.
                if (eventtype.equalsIgnoreCase("DELETE")) {
                    XML newpdata = new XML(data);
                    String level = newpdata.findNode("level").getText();
                    XML newproperties = new XML("properties");
                    newproperties.appendNode("level", level);
                    newdata.appendXML(newproperties);
                }
                else {
                    newdata.appendXML(properties);
                }
                plugin.updateHistoryEntryData(id, thisaction, newdata.toString());
                // Nodes are detached only after toString has produced the text passed to
                // updateHistoryEntryData.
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
