/*
 * Enriches one history entry for a share permission event. It resolves the share's name, then
 * tries up to four lookups in turn to identify the target principal: system user, system group,
 * domain user, then domain group. The first lookup that yields a usable id wins. When both the
 * share name and the target id are found, it writes the enriched main entry and then a detail XML
 * with the source, the target and the event properties. Otherwise it writes the entry with empty
 * fields and status "2". Person name details are fetched only when the target resolved as a user.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Holds no state, so each call works only on its arguments and on lookups through the passed
 * helper.
 */
public class SHAREPERMISSIONSEnrichmentHelper implements EnrichmentHelper {
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
            String data) throws Exception {
        // Stays empty if none of the four lookups matches; the check further down then sends the
        // entry to the not-enriched branch.
        String targetobjecttype = "";
        String sourceobjecttype = "SHARE";

        // Get object relevant data from DB; the target may be a system or domain user or group
        String sourceobjectname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Share", "System", "OWNS_SHARE", systemid, "name");
        String targetobjectname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal", "System", "OWNS_USER", systemid, "userid");
        String targetobjectdataname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal", "System", "OWNS_USER", systemid, "name");
        // A result counts as found only if it is non-null, non-empty and not the text "null" in
        // any letter case. The display name is re-read with each attempt, so on a match it comes
        // from the same principal kind as the id.
        if (targetobjectname != null && !targetobjectname.equals("") && !targetobjectname.equalsIgnoreCase("null")) {
            targetobjecttype = "USER";
        } else {
            // Reached only when no system user matched; it overwrites both the id and the display
            // name from the failed user attempt.
            targetobjectname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal", "System", "OWNS_GROUP", systemid, "groupid");
            targetobjectdataname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal", "System", "OWNS_GROUP", systemid, "name");
            if (targetobjectname != null && !targetobjectname.equals("") && !targetobjectname.equalsIgnoreCase("null")) {
                targetobjecttype = "GROUP";
            } else {
                // These domain-level lookups take no systemid, so the principal is searched under
                // an Active Directory domain rather than the event's system.
                targetobjectname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal", "ActiveDirectoryDomain", "OWNS_USER", "userid");
                targetobjectdataname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal", "ActiveDirectoryDomain", "OWNS_USER", "name");
                if (targetobjectname != null && !targetobjectname.equals("") && !targetobjectname.equalsIgnoreCase("null")) {
                    targetobjecttype = "USER";
                } else {
                    targetobjectname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal", "ActiveDirectoryDomain", "OWNS_GROUP", "groupid");
                    targetobjectdataname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal", "ActiveDirectoryDomain", "OWNS_GROUP", "name");
                    if (targetobjectname != null && !targetobjectname.equals("") && !targetobjectname.equalsIgnoreCase("null")) {
                        targetobjecttype = "GROUP";
                    }
                }
            }
        }

        // Get system relevant data from DB
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        // The literal text "null" fails this check for the target, so a principal that matched
        // none of the four lookups is not treated as found.
        if (sourceobjectname != null && !sourceobjectname.equals("") && targetobjectname != null && !targetobjectname.equals("") && !targetobjectname.equalsIgnoreCase("null")) {
            // Prepare names for writing to database
            sourceobjectname = sourceobjectname.replace("\\", "\\\\");
            // For example, the id "CORP\jdoe" becomes "CORP\\jdoe". targetobjectdataname is not
            // changed here, so it reaches the XML below as read.
            targetobjectname = targetobjectname.replace("\\", "\\\\");

            // Check type of targetobject
            String personuniqueid, personsurname, persongivenname, personfullname;
            // These defaults keep the person fields empty for group targets, which skip the person
            // lookup below.
            personuniqueid = "";
            personsurname = "";
            persongivenname = "";
            personfullname = "";
            // Matches the "USER" set by either the system or the domain user lookup.
            if (targetobjecttype.equalsIgnoreCase("user")) {
                // If targetobject is a user, try to get name and surname
                personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
                personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
                persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");

                // A lookup may return null or the text "null". Both become empty, so the replace
                // calls below never run on null. This comparison is case-sensitive, unlike the
                // target id check above.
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
                persongivenname = persongivenname.replace("\\", "\\\\");
                personsurname = personsurname.replace("\\", "\\\\");

                // The full name is built only when both parts exist: surname "Doe" and given name
                // "Jane" give "Doe, Jane". If either part is missing, it stays empty.
                if (!personsurname.equals("") && !persongivenname.equals("")) {
                    personfullname = personsurname + ", " + persongivenname;
                }
            }

            // Passes "1" here and "2" in the not-enriched branch. The person uniqueid and full
            // name fill the last two slots, and the two slots after the action stay empty.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, sourceobjectname, sourceobjecttype, targetobjectname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
            // The detail XML is written only when the main update returns "success" in any letter
            // case. On any other result nothing more is written or logged.
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " successfully enriched.");

                // Extract additional event relevant data from XML data and add to history database
                XML properties = new XML(data).findChildNode("properties");

                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("name", sourceobjectname);
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("name", targetobjectdataname);
                // The target element holds the display name under "name" and the masked id under
                // "id".
                targetobject.appendNode("id", targetobjectname);

                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                // For DELETE events the properties element is rebuilt from only type and level,
                // read from anywhere in the event data. If several "type" nodes exist, the loop
                // keeps the text of the last one.
                if (eventtype.equalsIgnoreCase("DELETE")) {
                    XML newpdata = new XML(data);
                    String type = "";
                    List<XML> xmlTest = newpdata.findNodes("type");
                    for (XML elx : xmlTest) {
                        type = elx.getText();
                    }
                    String level = newpdata.findNode("level").getText();
                    XML newproperties = new XML("properties");
                    newproperties.appendNode("type", type);
                    newproperties.appendNode("level", level);
                    newdata.appendXML(newproperties);
                } else {
                    newdata.appendXML(properties);
                }
                // This second write stores the serialized XML as the entry's data, keyed by the
                // same id and action.
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());

                // Tidy up
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;
            }
        } else {
            // The entry is still updated, with every descriptive field empty and status "2".
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
    }
}
