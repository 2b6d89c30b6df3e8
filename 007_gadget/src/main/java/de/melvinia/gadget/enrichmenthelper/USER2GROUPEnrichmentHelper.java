/*
 * Enriches one history entry that links a user to a group in one system. The user id and name come
 * from sourceobjectuniqueid and the group id and name from targetobjectuniqueid, all scoped by
 * systemid. With both ids present it masks backslashes, resolves the user's person and calls
 * updateHistoryEntry. On "success" it saves an XML block with the system name, the user as
 * sourceobject and the group as targetobject through updateHistoryEntryData. If either id is
 * missing, the entry gets status "2" and empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class USER2GROUPEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
			String data) { // objectcode wird derzeit nicht weiter behandelt.

		String sourceobjecttype = "USER";
		String targetobjecttype = "GROUP";

		// get all further information concerning the users and the group from the general database
		String userid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "User", "System", "OWNS_USER", systemid, "userid");
		String username = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "User", "System", "OWNS_USER", systemid, "name");
		String groupid = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "Group", "System", "OWNS_GROUP", systemid, "groupid");
		String groupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "Group", "System", "OWNS_GROUP", systemid, "name");
		String systemname = historyEnrichmentHelper.getSystemNameById(systemid); // get system name from systemid

		// Both ids must be non-null and non-empty; a missing user name or group name alone still
		// allows enrichment.
		if (groupid != null && !groupid.equals("") && userid != null && !userid.equals("")) {
			groupid = groupid.replace("\\", "\\\\"); // Masking the backslash
			userid = userid.replace("\\", "\\\\");
			// The person is resolved from the user side, which here is sourceobjectuniqueid.
			String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "uniqueid");
			String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "surname");
			String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid, "givenname");
			// Null and the literal text "null" both become empty.
			if (personuniqueid == null || personuniqueid.equals("null"))
				personuniqueid = "";
			if (personsurname == null || personsurname.equals("null"))
				personsurname = "";
			if (persongivenname == null || persongivenname.equals("null"))
				persongivenname = "";
			// Unlike the other helpers, the names are masked only after they are joined; ", "
			// contains no backslash, so the result is the same.
			String personfullname = ""; // get this from surname and givenname
			// Surname "A" and given name "B" give "A, B"; with either part empty the full name
			// stays empty.
			if (!personsurname.equals("") && !persongivenname.equals("")) {
				personfullname = personsurname + ", " + persongivenname;
			}
			personfullname = personfullname.replace("\\", "\\\\"); // Masking the backslash
			// The person uniqueid is masked as well in this helper.
			personuniqueid = personuniqueid.replace("\\", "\\\\");
			// The masked ids, not the names, are the values passed here. The person uniqueid and
			// full name take the ninth and tenth arguments, leaving the last two empty.
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, userid, sourceobjecttype, groupid, targetobjecttype, id, "1", thisaction, personuniqueid, personfullname, "", "");
			// The comparison ignores case; any other result leaves out both the XML data and the
			// log line.
			if (success.equalsIgnoreCase("success")) {
				XML newdata = new XML("data");
				newdata.appendNode("systemname", systemname);

				XML sourceobject = new XML("sourceobject");
				sourceobject.appendNode("username", username);
				// The XML holds the masked ids next to the unmasked user and group names.
				sourceobject.appendNode("userid", userid);
				XML targetobject = new XML("targetobject");
				targetobject.appendNode("groupid", groupid);
				targetobject.appendNode("groupname", groupname);
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);

				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
				sourceobject.detach();
				sourceobject = null;
				targetobject.detach();
				targetobject = null;
				newdata.detach();
				newdata = null;
				log.info("History entry " + id + " successfully enriched.");
			} // end if success
		}
		else {
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
				log.info("History entry " + id + " could not be enriched.");
		}
	} // end method enrich()
}
