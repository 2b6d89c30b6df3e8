package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Enriches a history entry that links an Entra ID user to an Entra ID role, writing readable names
 * and linked person details into the entry and rewriting its data XML.
 */
public class USER2ROLEENTRAIDEnrichmentHelper implements EnrichmentHelper {

	/**
	 * This method enriches an single history entry from a caregoryobject USER2ROLE to a categoryobject ENTRAIDROLE using the historyenrichmenthelpers access to the database.
	 */

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid,
			String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
		
		//Initialize variables
		String targetobjecttype = "ENTRAIDROLE";
		String sourceobjecttype = "ENTRAIDUSER";
		String useruniqueid = sourceobjectuniqueid;
		// User id and name are read from the user node owned by the given system; the role name
		// comes from the target node.
		String userid  = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "EntraIDUser", "System", "OWNS_USER", systemid, "userid");
		String username = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "EntraIDUser", "System", "OWNS_USER", systemid, "name");
		String rolename = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "EntraIDRole", "System", "OWNS_ROLE", systemid, "name");
		String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
		
		//Check if userid exists
		if (userid != null && !userid.equals("")) {
			
			userid = userid.replace("\\", "\\\\");
			
			//Get information from Person
			
			String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "uniqueid");
			// Person details are looked up by the source (user) unique id, so they resolve
			// when a person is linked to that user.
			String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "surname");
			String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "givenname");
			
			// The lookup may yield the literal text "null" as well as a Java null; both are
			// treated as no value.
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

			// A full name is only built when both parts are present, giving "Surname, Givenname";
			// with one part missing it stays empty.
			String personfullname = "";
			if(!personsurname.equals("") && !persongivenname.equals("")) {
				personfullname = personsurname + ", " + persongivenname;
			}
			
			log.info("personfullname: " + personfullname);
			
			//Update the history entry in the database
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, username, sourceobjecttype, rolename, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			
			// The data XML is rewritten only after the entry update reports "success"; any other
			// result leaves the original data untouched.
			if (success.equalsIgnoreCase("success")) {
				// Create XML structure for the new data and overwrite
				XML newdata = new XML("data");
				newdata.appendNode("systemname", systemname);
				XML sourceobject = new XML("sourceobject");
				sourceobject.appendNode("username", username);
				// The userid written here is the masked form, so backslashes appear doubled in the
				// XML.
				sourceobject.appendNode("userid", userid); 
				XML targetobject = new XML("targetobject");
				targetobject.appendNode("rolename", rolename); 		
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
				
				//Update the data in the database
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
				log.info("History entry " + id + " successfully enriched.");
				// Nodes are detached after the data has been serialised and stored, so the stored
				// string is unaffected.
				sourceobject.detach();
				sourceobject = null;
				targetobject.detach();
				targetobject = null;
				newdata.detach();
				newdata = null;
			}
			
		}
		else {
			//Update the processing state in the database
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "" , "", id, "2", thisaction, "", "", "", "");
			// State "2" marks the entry as not enrichable when no userid was found; "1" above
			// marks it enriched.
			if (success.equalsIgnoreCase("success")) {
				log.info("History entry " + id + " could not be enriched.");
			}
		}	
	}
}
