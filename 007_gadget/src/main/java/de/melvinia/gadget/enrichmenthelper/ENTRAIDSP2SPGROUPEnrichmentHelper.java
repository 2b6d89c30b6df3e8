/*
 * Enriches a history entry that ties a SharePoint group to a security principal. The principal's
 * uniqueid is resolved first as an Entra ID user and, failing that, as an Entra ID group, and the
 * SharePoint group's name is read within the given system. A person is matched on the principal's
 * uniqueid, and updateHistoryEntry records the names with status "1". After a "success" reply, the
 * entry data is replaced by a small XML document. When no user id or group id exists, the entry is
 * instead marked with status "2" and blank names.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDSP2SPGROUPEnrichmentHelper implements EnrichmentHelper {

	/**
	 * Exceptions from the helper or the XML class are not caught and reach the caller.
	 */
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper,
			Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid,
			String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        // sourceobjectuniqueid MUST be the SP Group
        // targetobjectuniqueid MUST be the SP User

        String sourceobjecttype = "SPGROUP";
        String targetobjecttype = "SECURITYPRINCIPAL";
        String spuniqueid = targetobjectuniqueid;
        // All four principal lookups key on targetobjectuniqueid alone, without systemid.
        String userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser","EntraIDTenant", "OWNS_USER", "userid");
        String username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser","EntraIDTenant", "OWNS_USER", "name");
        String groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "groupid");
        String groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
		// The SharePoint group name is looked up under systemid, while the principal lookups above
		// are not.
		String spgroupname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "SPGroup", "SharePoint", "OWNS_GROUP", systemid, "name");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        String spid = "";
        String spname = "";
        boolean isuser = false;
        boolean isgroup = false;
        // A found userid wins over a found groupid. For example, userid "u1" with groupid "g1"
        // yields spid "u1", the user's name, and isuser true.
        if ((userid != null && !userid.equals("")) || (groupid != null && !groupid.equals(""))) {
            if (userid != null && !userid.equals("")) {
                spid = userid;
                spname = username;
                isuser = true;
            } else if (groupid != null && !groupid.equals("")) {
                spid = groupid;
                spname = groupname;
                isgroup = true;
            }
        }
        if (spid != null && !spid.equals("")) {
            // Fix Issue with \ in principal name
            spid = spid.replace("\\", "\\\\");
                 
            // Person              
            String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
            String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
            String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
                
            // Both null and the text "null" count as missing and become "", which keeps the later
            // replace and equals calls from failing.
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
            // A full name such as "Doe, Jane" is formed only when both surname and given name are
            // non-empty.
            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }
            // The SharePoint group name goes into the source slot and the principal name into the
            // target slot, with the person values in the final two arguments.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname,
                    spgroupname,
                    sourceobjecttype,
                    spname,
                    targetobjecttype,
                    id,
                    "1",
                    thisaction,
                    "",
                    "",
                    personuniqueid,
                    personfullname
                    );
            // The data is rewritten only after a case-insensitive "success"; otherwise the method
            // ends silently.
            if (success.equalsIgnoreCase("success")){
                new XML(data).findChildNode("properties");
                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                // The chosen branch picks the element names: username/userid for a user,
                // groupname/groupid for a group.
                if (isuser){
                    sourceobject.appendNode("username",spname);
                    sourceobject.appendNode("userid",spid);
                }else if(isgroup){
                    sourceobject.appendNode("groupname",spname);
                    sourceobject.appendNode("groupid",spid);
                }
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("spgroupname", spgroupname);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                // The new data holds only the principal and the group name; no properties from the
                // incoming data are carried over, whatever the event type.
                historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
                sourceobject.detach();
                sourceobject = null;
                targetobject.detach();
                targetobject = null;
                newdata.detach();
                newdata = null;
                log.info("History entry " + id + " successfully enriched.");
            }
        } else {
            // This is reached when neither an Entra ID user id nor a group id was found; only id,
            // status "2" and the action carry values.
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
