/*
 * Enriches one history entry that links an Entra ID user to a license plan. The user id and name
 * come from sourceobjectuniqueid and the plan's name_de and name_en from targetobjectuniqueid,
 * each lookup scoped by systemid. When a user id exists, the user's person is resolved and
 * updateHistoryEntry receives the user name and the name_de plan name. A "success" result then
 * leads to an XML block with the system name, the user and both plan names being saved through
 * updateHistoryEntryData. Otherwise the entry gets status "2" and empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class USER2LICENSEENTRAIDEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
			String data) throws Exception {
		String targetobjecttype = "ENTRAIDLICENSEPLAN";
		String sourceobjecttype = "ENTRAIDUSER";

		// get the unique id of the change person from the unique id of the object
		String useruniqueid = sourceobjectuniqueid;

		// get all further information concerning the users and the license plan from the general database
		String userid = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "EntraIDUser", "System", "OWNS_USER", systemid, "userid");
		String username = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "EntraIDUser", "System", "OWNS_USER", systemid, "name");
		// Two names are read per plan; only name_de reaches updateHistoryEntry, while both end up
		// in the XML.
		String licensename_de = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "EntraIDLicensePlan", "System", "OWNS_LICENSEPLAN", systemid, "name_de");
		String licensename_en = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "EntraIDLicensePlan", "System", "OWNS_LICENSEPLAN", systemid, "name_en");
		String systemname = historyEnrichmentHelper.getSystemNameById(systemid); // get system name from systemid

		// Only a non-empty user id selects enrichment; absent plan names are passed on as they
		// are.
		if (userid != null && !userid.equals("")) {
			// Of the looked-up values, only userid and the person name parts get their backslashes
			// doubled.
			userid = userid.replace("\\", "\\\\"); // Masking the backslash
			String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "uniqueid");
			String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "surname");
			String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid, "givenname");
			// Null and the literal text "null" are treated alike and replaced by an empty string.
			if (personuniqueid == null || personuniqueid.equals("null"))
				personuniqueid = "";
			if (personsurname == null || personsurname.equals("null"))
				personsurname = "";
			if (persongivenname == null || persongivenname.equals("null"))
				persongivenname = "";
			persongivenname = persongivenname.replace("\\", "\\\\"); // Masking the backslash
			personsurname = personsurname.replace("\\", "\\\\"); // Masking the backslash
			String personfullname = "";
			// The full name needs both parts: surname "A" and given name "B" yield "A, B", while
			// one empty part leaves it empty.
			if (!personsurname.equals("") && !persongivenname.equals(""))
				personfullname = personsurname + ", " + persongivenname;
			// This logs the masked name, so a backslash appears doubled.
			log.info("personfullname: " + personfullname);

			// The last two arguments carry the person uniqueid and full name; the ninth and tenth
			// stay empty.
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, username, sourceobjecttype, licensename_de, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			// The check ignores case; any other return value means no XML data is written.
			if (success.equalsIgnoreCase("success")) {
				XML newdata = new XML("data");
				newdata.appendNode("systemname", systemname);

				XML sourceobject = new XML("sourceobject");
				sourceobject.appendNode("username", username);
				sourceobject.appendNode("userid", userid);
				XML targetobject = new XML("targetobject");
				targetobject.appendNode("licensename_de", licensename_de);
				targetobject.appendNode("licensename_en", licensename_en);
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
			// Status "2" is sent with all other fields empty.
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
				log.info("History entry " + id + " could not be enriched.");
		}
	} // end method enrich()
}
