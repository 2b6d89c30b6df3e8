/*
 * Enriches a history entry about a single Entra ID user. For DELETE events the user id and name
 * are taken from the event's own data; for other events the user id is read from the database by
 * uniqueid within the system. The person is then matched by that name on DELETE, or by uniqueid
 * otherwise. The entry is updated with status "1" and the user id as its name, and its data is
 * never rewritten. When no user id is found, status "2" is written instead.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDUSEREnrichmentHelper implements EnrichmentHelper {

	/**
	 * Nothing is caught here, so XML parsing or lookup failures propagate to the caller.
	 */
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper,
			Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid,
			String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {

        String sourceobjecttype = "ENTRAIDUSER";        
        String userid = "";
        String username = "";
        // On DELETE the values come from the first "userid" and "name" nodes of the incoming data,
        // not from the database.
        if (eventtype.equalsIgnoreCase("DELETE")){
            XML newdata = new XML(data);
            userid = newdata.findNode("userid").getText();
            username = newdata.findNode("name").getText();
        } else {
            // On other event types only the user id is fetched, so username stays "" and is not
            // used afterwards.
            userid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDUser", "System", "OWNS_USER", systemid, "userid");
        }
        if (userid != null && !userid.equals("")) {
            // Fix Issue with \ in principal name
            userid = userid.replace("\\", "\\\\");

            // Enrich Person
            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
            String personfullname = "";
            String personuniqueid = "";
            String personsurname = "";
            String persongivenname = "";
            // The person is matched by the name from the data on DELETE, and by the user's
            // uniqueid otherwise.
            if (eventtype.equalsIgnoreCase("DELETE")){
                personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username, "uniqueid");
                personsurname = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username, "surname");
                persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username, "givenname");
            } else {
                personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "uniqueid");
                personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "surname");
                persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "givenname");
            }
            // Both null and "null" count as missing and become "" before the escaping and the name
            // test.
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
                
            // A full name such as "Doe, Jane" is built only when both parts are non-empty.
            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }

            // The escaped user id serves as the source name and the target slots stay empty; the
            // person uniqueid and full name go in the ninth and tenth arguments, not the last two.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, 
                    userid, 
                    sourceobjecttype, 
                    "", 
                    "", 
                    id,
                    "1",
                    thisaction,
                    personuniqueid,
                    personfullname,
                    "",
                    ""
                    );
            if (success.equalsIgnoreCase("success")){
                log.info("History entry " + id + " successfully enriched.");
            }  
        } else {
            // When the user id is null or empty, status "2" is written and all descriptive
            // arguments are blank.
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
