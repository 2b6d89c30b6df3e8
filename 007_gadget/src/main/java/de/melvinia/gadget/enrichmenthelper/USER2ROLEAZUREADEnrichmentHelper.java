/*
 * Enriches one history entry that links an Azure AD user to a role. The user id and name come from
 * sourceobjectuniqueid and the role name from targetobjectuniqueid, all scoped by systemid. With a
 * user id present it resolves the user's person and calls updateHistoryEntry with the user name
 * and role name. On "success" it saves an XML block with the system name, the user and the role
 * through updateHistoryEntryData. Without a user id the entry gets status "2" and empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class USER2ROLEAZUREADEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
			String data) throws Exception {
		String targetobjecttype = "AZUREADROLE";
		String sourceobjecttype = "AZUREADUSER";

		// get the unique id of the change person from the unique id of the object
		String useruniqueid = sourceobjectuniqueid;

		// get all further information concerning the users and the role from the general database
		String userid = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "AzureADUser", "System", "OWNS_USER", systemid, "userid");
		String username = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "AzureADUser", "System", "OWNS_USER", systemid, "name");
		String rolename = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "AzureADRole", "System", "OWNS_ROLE", systemid, "name");
		String systemname = historyEnrichmentHelper.getSystemNameById(systemid); // get system name from systemid

		// Only the user id decides the path; a missing role name does not block enrichment.
		if (userid != null && !userid.equals("")) {
			// Only userid and the person name parts are masked; username and rolename are passed
			// on as read.
			userid = userid.replace("\\", "\\\\"); // Masking the backslash
			String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "uniqueid");
			String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "surname");
			String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "givenname");
			// Null and the literal text "null" both become empty.
			if (personuniqueid == null || personuniqueid.equals("null"))
				personuniqueid = "";
			if (personsurname == null || personsurname.equals("null"))
				personsurname = "";
			if (persongivenname == null || persongivenname.equals("null"))
				persongivenname = "";
			persongivenname = persongivenname.replace("\\", "\\\\"); // Masking the backslash
			personsurname = personsurname.replace("\\", "\\\\"); // Masking the backslash
			String personfullname = "";
			// Surname "A" and given name "B" give "A, B"; if either part is empty the full name
			// stays empty.
			if (!personsurname.equals("") && !persongivenname.equals(""))
				personfullname = personsurname + ", " + persongivenname;
			// Logs the full name after masking, so backslashes appear doubled, and logs an empty
			// value when either part was missing.
			log.info("personfullname: " + personfullname);

			// The person uniqueid and full name take the last two arguments, and the two before
			// them stay empty.
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, username, sourceobjecttype, rolename, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			if (success.equalsIgnoreCase("success")) {
				XML newdata = new XML("data");
				newdata.appendNode("systemname", systemname);

				XML sourceobject = new XML("sourceobject");
				sourceobject.appendNode("username", username);
				sourceobject.appendNode("userid", userid);
				XML targetobject = new XML("targetobject");
				targetobject.appendNode("rolename", rolename);
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);

				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
				// Here the success line is logged before the XML nodes are detached.
				log.info("History entry " + id + " successfully enriched.");
				sourceobject.detach();
				sourceobject = null;
				targetobject.detach();
				targetobject = null;
				newdata.detach();
				newdata = null;
			} // end if success
		}
		else {
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
				log.info("History entry " + id + " could not be enriched.");
		}
	} // end method enrich()
}
