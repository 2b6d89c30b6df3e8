/*
 * Enriches a history entry for a security principal's membership in an Entra ID group. The source
 * unique id is probed both as an EntraIDUser and as an EntraIDGroup. A resolved user id wins over
 * a group name, and with neither, status "2" is written with empty fields. Both enriched paths
 * write status "1" with the target group name as the target. After a successful write they store
 * XML with the system name, the source's names and the target group name. Only the user path adds
 * the linked person's unique id and full name.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SECURITYPRINCIPAL2GROUPENTRAIDEnrichmentHelper implements EnrichmentHelper {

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

				String targetobjecttype = "ENTRAIDGROUP";
				String sourceobjecttype = "SECURITYPRINCIPAL";

				useruniqueid = sourceobjectuniqueid;

				userid = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid,"EntraIDUser","System","OWNS_USER",systemid,"userid");
				username = historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid,"EntraIDUser","System","OWNS_USER",systemid,"name");

				// Using the same id for the group lookup lets one source resolve either way. The
				// branch below prefers the user result.
				groupuniqueid = sourceobjectuniqueid;

				groupname = historyEnrichmentHelper.getPropertyValueFromDB(groupuniqueid,"EntraIDGroup","System","OWNS_GROUP",systemid,"name");
				// The target name is not validated. Whatever is read, including null, is used in
				// the entry and in the XML.
				targetgroupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"EntraIDGroup","System","OWNS_GROUP",systemid,"name");
				systemname = historyEnrichmentHelper.getSystemNameById(systemid);

				// Enrichment proceeds if either lookup produced a non-empty value. Example: userid
				// "" with group name "Admins" falls through to the group branch.
				if ((userid != null && !userid.equals("")) || (groupname != null && !groupname.equals(""))) {

					if (userid != null && !userid.equals("")) {

						userid = userid.replace("\\", "\\\\");

						// The person linked to the membership is resolved from the user's unique
						// id.
						personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid,"uniqueid");
						personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid,"surname");
						persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(useruniqueid,"givenname");

						// A missing person value, whether null or the text "null", becomes "". A
						// user without a linked person is enriched with empty person fields
						// instead of failing.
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

						// The "surname, givenname" full name needs both parts. Given name "Jane"
						// alone leaves personfullname empty.
						if (!personsurname.equals("") && !persongivenname.equals("")) {
							personfullname = personsurname + ", " + persongivenname;
						}

						// The display name is the unescaped username. The escaped userid is kept
						// for the XML's userid node.
						String success = historyEnrichmentHelper.updateHistoryEntry(systemname, username, sourceobjecttype,
								targetgroupname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
						
						// The XML is written only after updateHistoryEntry returns "success", in
						// any case. A failed write leaves the entry without a payload and without
						// a log line.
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
							
							sourceobject.detach();
							sourceobject = null;
							targetobject.detach();
							targetobject = null;
							newdata.detach();
							newdata = null;
							
							log.info("History entry " + id + " successfully enriched.");
							
						}

					} else if (groupname != null && !groupname.equals("")) {

						// The group path passes empty strings for all four unique-id and full-name
						// arguments, since no person is looked up.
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
							
							// The elements are detached and their references cleared after the
							// payload string has been passed on.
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
