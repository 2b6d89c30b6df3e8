/*
 * Enriches a history entry recording an Entra ID user's link to a distribution group. The user's
 * id and name are read from the user's uniqueid, and the group name is read within the given
 * system. Backslashes in these values are doubled, a person record is matched on the user's
 * uniqueid, and the entry is updated with status "1". On a "success" reply, the data is replaced
 * by XML that names the system, the group and the user. An entry whose user id is missing or empty
 * gets status "2" and blank values.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDUSER2DISTGROUPEnrichmentHelper implements EnrichmentHelper {

	/**
	 * Exceptions from lookups, updates or XML building are not caught and reach the caller.
	 */
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper,
			Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid,
			String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {

        String sourceobjecttype = "DISTRIBUTIONGROUP";
        String targetobjecttype = "ENTRAIDUSER";
        String useruniqueid = targetobjectuniqueid;
        // The user lookups skip systemid; only the group name lookup below is scoped to it.
        String userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(useruniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "userid");
        String username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(useruniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "name");
        String distributiongroupname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Distributiongroup", "System", "OWNS_DISTRIBUTIONGROUP", systemid, "name");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

        // Only the user id decides whether the entry can be enriched; there is no fallback to a
        // group here.
        if (userid != null && !userid.equals("")) {
            userid = userid.replace("\\", "\\\\");
            // The name and the group name are escaped only if present, so a null value passes
            // through unchanged instead of failing in replace.
            if (username != null) {
                username = username.replace("\\", "\\\\");
            }
            if (distributiongroupname != null) {
                distributiongroupname = distributiongroupname.replace("\\", "\\\\");
            }

            // Person              
            String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
            String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
            String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
                
            // Both null and the text "null" become "" before the escaping and the name test below.
            if (personuniqueid == null || personuniqueid.equals("null")) {
                personuniqueid = "";
            }
            if (personsurname == null || personsurname.equals("null")) {
                personsurname = "";
            }
            if (persongivenname == null || persongivenname.equals("null")) {
                persongivenname = "";
            }

            // Fix Issue with \ in names
            persongivenname = persongivenname.replace("\\", "\\\\");
            personsurname = personsurname.replace("\\", "\\\\");
                
            String personfullname = "";
            // Surname "Doe" and given name "Jane" give "Doe, Jane"; if either is empty, the full
            // name is "".
            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }
            // The distribution group is passed as the source and the user as the target, with the
            // person uniqueid and full name in the last two arguments.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, 
                    distributiongroupname, 
                    sourceobjecttype, 
                    username, 
                    targetobjecttype, 
                    id,
                    "1",
                    thisaction,
                    "",
                    "",
                    personuniqueid,
                    personfullname
                    );
            // Without a case-insensitive "success" reply, the data is not rewritten and nothing is
            // logged.
            if (success.equalsIgnoreCase("success")){
                XML newdata = new XML("data");

                // Unlike in the SharePoint helpers, the system name is stored as its own node in
                // the data.
                newdata.appendNode("systemname", systemname);
                XML sourceobject = new XML("sourceobject");
                XML targetobject = new XML("targetobject");
                // The group goes under sourceobject and the user under targetobject, in the same
                // roles as the update above; nothing from the incoming data is copied.
                sourceobject.appendNode("distributiongroupname",distributiongroupname);
                targetobject.appendNode("username", username);
                targetobject.appendNode("userid", userid);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);


                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
                log.info("History entry " + id + " successfully enriched.");
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;
            }  
        } else {
            // With no user id, status "2" is written and every descriptive argument is blank.
            String success = historyEnrichmentHelper.updateHistoryEntry("",
                    "",
                    "",
                    "",
                    "",
                    id,
                    "2",
                    thisaction,
                    "",
                    "",
                    "",
                    ""
                    );
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        }
	}
}
