/*
 * Enriches a history entry for a security principal's membership in an Azure AD group. The source
 * unique id is looked up both as a user and as a group. A found user id takes precedence over a
 * found group name. If neither is found, status "2" is written with empty fields. Either enriched
 * path writes status "1" with the target group name. On success it stores an XML payload with the
 * system name, the source's names and the target group name. Only the user path adds a linked
 * person.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SECURITYPRINCIPAL2GROUPAZUREADEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction,
			String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
			String eventtype, String data) throws Exception {
		
		String groupuniqueid;
		String groupname;
		String useruniqueid;
		String userid;
		String username;
		String systemname = "";
		String personuniqueid;
		String personsurname;
		String persongivenname;
		String targetgroupname;
		
		String personfullname = "";

		String targetobjecttype = "AZUREADGROUP";
		String sourceobjecttype = "SECURITYPRINCIPAL";

		useruniqueid = sourceobjectuniqueid;

		userid = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid,"AzureADUser","System","OWNS_USER",systemid,"userid");
		username = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid,"AzureADUser","System","OWNS_USER",systemid,"name");

		// groupuniqueid is the same source id as useruniqueid. The two lookups probe one object,
		// once as an AzureADUser and once as an AzureADGroup.
		groupuniqueid = sourceobjectuniqueid;

		groupname = historyEnrichmentHelper.getPropertyValueFromDB(groupuniqueid,"AzureADGroup","System","OWNS_GROUP",systemid,"name");
		// The target group name is not part of the checks below and is passed on as read.
		targetgroupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"AzureADGroup","System","OWNS_GROUP",systemid,"name");
		systemname = historyEnrichmentHelper.getSystemNameById(systemid);

		if ((userid != null && !userid.equals("")) || (groupname != null && !groupname.equals(""))) {

			// Example: a source with userid "u1" takes this branch even if a group name was also
			// found. A source with only a group name takes the else-if branch.
			if (userid != null && !userid.equals("")) {

				userid = userid.replace("\\", "\\\\");

				// The person is looked up by the user's unique id.
				personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid,"uniqueid");
				personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid,"surname");
				persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid,"givenname");

				// Person values that are null or the literal text "null" become empty. A user
				// without a linked person is still enriched, with empty person fields.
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

				// The full name is left empty unless both parts are present. Surname "Doe" with no
				// given name yields "".
				if (!personsurname.equals("") && !persongivenname.equals("")) {
					personfullname = personsurname + ", " + persongivenname;
				}

				// username goes in unescaped as the source display name, while the escaped userid
				// appears only in the XML. The person's unique id and full name go in the last two
				// positions. In the person helper these positions hold the target's unique id and
				// full name.
				String success = historyEnrichmentHelper.updateHistoryEntry(systemname, username, sourceobjecttype,
						targetgroupname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
				
				if (success.equalsIgnoreCase("success")) {
					
					XML newdata = new XML("data");
					newdata.appendNode("systemname", systemname);
					
					XML sourceobject = new XML("sourceobject");
					sourceobject.appendNode("username", username);
					sourceobject.appendNode("userid", userid);
					
					XML targetobject = new XML("targetobject");
					targetobject.appendNode("groupname", targetgroupname);

					newdata.appendXML(sourceobject);
					newdata.appendXML(targetobject);
		
					historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
					
					// Each element is detached and its reference cleared once the payload string
					// has been handed over.
					sourceobject.detach();
					sourceobject = null;
					targetobject.detach();
					targetobject = null;
					newdata.detach();
					newdata = null;
					
					log.info("History entry " + id + " successfully enriched.");
					
				}

			} else if (groupname != null && !groupname.equals("")) {

				// No person is resolved here, so all four id and full-name arguments stay empty.
				// The source is named by its group name.
				String success = historyEnrichmentHelper.updateHistoryEntry(systemname, groupname, sourceobjecttype,
						targetgroupname, targetobjecttype, id, "1", thisaction, "", "", "", "");
				
				if (success.equalsIgnoreCase("success")) {
					
					XML newdata = new XML("data");
					newdata.appendNode("systemname", systemname);
					
					XML sourceobject = new XML("sourceobject");
					sourceobject.appendNode("groupname", groupname);
					
					XML targetobject = new XML("targetobject");
					targetobject.appendNode("groupname", targetgroupname);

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
				}
			}

		} else { // could not be enriched

			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");

			if (success.equalsIgnoreCase("success")) { // enrichmentstatus has been updated
				log.info("History entry " + id + " could not be enriched.");
			}

		}
	}
}
