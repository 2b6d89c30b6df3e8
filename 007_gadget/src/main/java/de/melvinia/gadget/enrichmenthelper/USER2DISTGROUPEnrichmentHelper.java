/*
 * Enriches one history entry that links a user to a distribution group. The user id and name and
 * the group name are read from the database, the system name and the person behind the user are
 * resolved, and updateHistoryEntry stores them. Only if that call reports "success" is an XML
 * block saved through updateHistoryEntryData, holding the system name, the group as sourceobject
 * and the user as targetobject. Without a user id the entry instead gets status "2" and empty
 * fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class USER2DISTGROUPEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype,
			String data) throws Exception {
		// The group arrives as sourceobjectuniqueid and the user as targetobjectuniqueid, matching
		// these two labels.
		String sourceobjecttype = "DISTRIBUTIONGROUP";
		String targetobjecttype = "USER";

		// get the unique id of the change person from the unique id of the object
		String useruniqueid = targetobjectuniqueid;
		// get all further information concerning the users and the group from the general database
		String userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(useruniqueid, "User", "ActiveDirectoryDomain", "OWNS_USER", "userid");
		// User properties are read without a systemid, under the ActiveDirectoryDomain owner,
		// while the group name below is read within systemid.
		String username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(useruniqueid, "User", "ActiveDirectoryDomain", "OWNS_USER", "name");
		String distributiongroupname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Distributiongroup", "System", "OWNS_DISTRIBUTIONGROUP", systemid, "name");
		String systemname = historyEnrichmentHelper.getSystemNameById(systemid); // get system name from systemid

		// Only the user id decides the path; a missing group name does not block enrichment and
		// reaches mask as null.
		if (userid != null && !userid.equals("")) {
			userid = userid.replace("\\", "\\\\"); // Masking the backslash
			// The person lookups use the user's uniqueid, which here is targetobjectuniqueid.
			String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
			String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
			String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
			// A missing value and the literal text "null" both become an empty string.
			if (personuniqueid == null || personuniqueid.equals("null"))
				personuniqueid = "";
			if (personsurname == null || personsurname.equals("null"))
				personsurname = "";
			if (persongivenname == null || persongivenname.equals("null"))
				persongivenname = "";
			persongivenname = persongivenname.replace("\\", "\\\\"); // Masking the backslash
			personsurname = personsurname.replace("\\", "\\\\"); // Masking the
																	// backslash
			String personfullname = "";
			// Surname "A" and given name "B" give "A, B"; if either part is empty the full name
			// stays empty.
			if (!personsurname.equals("") && !persongivenname.equals(""))
				personfullname = personsurname + ", " + persongivenname;

			// The person uniqueid and full name fill the last two arguments, and the two before
			// them stay empty.
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, mask(distributiongroupname), sourceobjecttype, mask(username), targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			// The comparison ignores case; any other result skips the XML data and logs nothing.
			if (success.equalsIgnoreCase("success")) {
				XML newdata = new XML("data");
				newdata.appendNode("systemname", systemname);

				XML sourceobject = new XML("sourceobject");
				XML targetobject = new XML("targetobject");
				sourceobject.appendNode("distributiongroupname", distributiongroupname);
				targetobject.appendNode("username", username);
				// userid is the masked value here, whereas username and distributiongroupname are
				// stored unmasked.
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
			} // end if success
		}
		else {
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
				log.info("History entry " + id + " could not be enriched.");
		}
	} // end method enrich()

	/**
	 * Returns null for null, so a value that was not found passes through without an exception;
	 * otherwise every backslash is doubled, as in A\B becoming A\\B.
	 */
	private static String mask(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\"); // Masking the backslash
	}
}
