/*
 * Enriches one history entry that relates a SharePoint subsite to a security principal. The
 * principal behind targetobjectuniqueid is looked up as an Entra ID user and then as an Entra ID
 * group, and the subsite name and the system name are fetched. After a person lookup on the same
 * uniqueid, updateHistoryEntry is called with status "1". When the reply is "success", the entry
 * data is rebuilt as XML from the principal, the subsite and the event's properties. An entry with
 * no matching principal gets blank values and status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDSP2SUBSITEEnrichmentHelper implements EnrichmentHelper {

	/**
	 * Failures in lookups, updates or XML handling are not caught here and propagate to the
	 * caller.
	 */
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper,
			Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid,
			String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        // sourceobjectuniqueid MUST be the SubSite
        // targetobjectuniqueid MUST be the SP User
        String sourceobjecttype = "SUBSITE";
        String targetobjecttype = "SECURITYPRINCIPAL";
        String spuniqueid = targetobjectuniqueid;
        // These lookups ignore systemid; whichever of the user id or the group id is found decides
        // how the principal is described.
        String userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser","EntraIDTenant", "OWNS_USER", "userid");
        String username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser","EntraIDTenant", "OWNS_USER", "name");
        String groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup","EntraIDTenant", "OWNS_GROUP", "groupid");
        String groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
		// The subsite name is resolved within systemid through the OWNS_SUBSITE relation.
		String subsitename = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "SubSite", "SharePoint", "OWNS_SUBSITE", systemid, "name");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        String spid = "";
        String spname = "";
        boolean isuser = false;
        boolean isgroup = false;
        // The user check runs first, so a principal found as both keeps the user data. With only
        // groupid "g1", spid becomes "g1" and isgroup is set.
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
        // spid is non-empty only when one of the branches above took an id, which separates
        // enrichable entries from unmatched ones.
        if (spid != null && !spid.equals("")) {
            // Fix Issue with \ in principal name
            spid = spid.replace("\\", "\\\\");
                 
            // Person              
            String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
            String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
            String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
                
            // A missing value may come back as null or as the string "null"; both turn into "", so
            // the calls below never act on null.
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
            // Surname "Doe" and given name "Jane" produce "Doe, Jane"; a missing part leaves the
            // full name empty.
            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }
            // The subsite supplies the source name and the principal supplies the target name; the
            // person uniqueid and full name fill the last two arguments.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname,
                    subsitename,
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
            // If the reply differs from "success", ignoring case, the data is not rewritten and no
            // log line is written.
            if (success.equalsIgnoreCase("success")){
                XML properties = new XML(data).findChildNode("properties");
                XML newdata = new XML("data");
                XML sourceobject = new XML("sourceobject");
                if (isuser){
                    sourceobject.appendNode("username",spname);
                    sourceobject.appendNode("userid",spid);
                }else if(isgroup){
                    sourceobject.appendNode("groupname",spname);
                    sourceobject.appendNode("groupid",spid);
                }
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("subsitename", subsitename);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                // A DELETE keeps only the text of the first "level" node from the incoming data,
                // inside a fresh properties element; any other event type keeps the whole incoming
                // properties child.
                if (eventtype.equalsIgnoreCase("DELETE")){
                    XML newpdata = new XML(data);
                    String level = newpdata.findNode("level").getText();
                    XML newproperties = new XML("properties");
                    newproperties.appendNode("level",level);
                    newdata.appendXML(newproperties);
                } else {
                    newdata.appendXML(properties);
                }
                // The stored XML has the principal under sourceobject, the subsite under
                // targetobject, and then the properties.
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
            
            // No Entra ID principal matched, so status "2" is written with every descriptive
            // argument blank.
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
