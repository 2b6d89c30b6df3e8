package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Enriches a history entry for a plain user object with the system name, userid and linked person
 * details.
 */
public class USEREnrichmentHelper implements EnrichmentHelper {

	/**
	 * This method enriches an single history entry from a caregoryobject USER using the historyenrichmenthelpers access to the database.
	 */
	
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) {
		// Initialize variables
		String sourceobjecttype = "USER";
		String userid = "";
		String username = "";
		
		// For a DELETE the user node no longer exists, so userid and name are taken from the
		// event's data XML instead of the database; findNode must find both nodes or this throws.
		if(eventtype.equalsIgnoreCase("DELETE")) {
			// Parse data XML structure to get all relevant properties of the User object
			XML newdata = new XML(data);
			userid = newdata.findNode("userid").getText();	
			username = newdata.findNode("name").getText();	
			
		}
		else {
			// Get userid from current database state using local history enrichment helper method
			userid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"User","System", "OWNS_USER", systemid, "userid");
		}
		
		// Skip this processing if no userid was found
		if (userid != null && !userid.equals("")) {
			userid = userid.replace("\\", "\\\\");
			
			// Get systemname
			String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
			String personfullname = "";
			String personuniqueid = "";
			String personsurname = "";
			String persongivenname = "";
			
			// After a delete only the username is known, so the person is matched by username
			// rather than by the user's unique id.
			if(eventtype.equalsIgnoreCase("DELETE")) {
				// Get Person details related to current username from the database directly based on username
				personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username, "uniqueid");
				personsurname = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username, "surname");
				persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username, "givenname");
			}
			else {
				// Get Person details related to current user from the database directly based on the user's uniqueid
				personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "uniqueid");
				personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "surname");
				persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "givenname");
			}
			
			// Both Java null and the text "null" count as missing and become empty strings.
			if(personuniqueid == null || personuniqueid.equals("null")) {
				personuniqueid = "";
			}
			if(personsurname == null || personsurname.equals("null")) {
				personsurname = "";
			}
			if(persongivenname == null || persongivenname.equals("null")) {
				persongivenname = "";
			}

			persongivenname = persongivenname.replace("\\", "\\\\");
			personsurname = personsurname.replace("\\", "\\\\");
			// The full name is "Surname, Givenname" and stays empty unless both parts exist.
			if(!personsurname.equals("") && !persongivenname.equals("")) {
				personfullname = personsurname + ", " + persongivenname;
			}
			
			// The escaped userid is stored in the name position; no target object is set for a
			// user entry.
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, userid, sourceobjecttype, "", "", id, "1", thisaction, personuniqueid, personfullname, "", "");
			
			if (success.equalsIgnoreCase("success")) {
					
				log.info("History entry " + id + " successfully enriched.");
			
			}
		}
		else {
			// Mark the history entry as not enrichable, because no userid was found
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success")) {
				log.info("History entry " + id + " could not be enriched.");
			}	
		}
		
	}

}
