/*
 * Enriches one history entry that links a SharePoint site collection to a security principal. The
 * principal's uniqueid is tried first as an Entra ID user and then as an Entra ID group, and the
 * site collection name and the system name are looked up. A person record is then matched on the
 * same principal uniqueid. updateHistoryEntry is called with status "1" and these names, and the
 * entry's data is rewritten as XML only when that call answers "success". If neither a user id nor
 * a group id is found, the entry gets blanks and status "2" instead.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class ENTRAIDSP2SITECOLLECTIONEnrichmentHelper implements EnrichmentHelper {

	/**
	 * Nothing is caught here, so an exception from any lookup, update or XML step propagates to
	 * the caller unhandled.
	 */
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper,
			Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid,
			String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        // sourceobjectuniqueid MUST be the SiteCollection
        // targetobjectuniqueid MUST be the SP User
        String sourceobjecttype = "SITECOLLECTION";
        String targetobjecttype = "SECURITYPRINCIPAL";
        String spuniqueid = targetobjectuniqueid;
        // The user and group lookups all use the principal's uniqueid and ignore systemid, so
        // whichever of them returns an id decides whether the principal is handled as a user or a
        // group.
        String userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser","EntraIDTenant", "OWNS_USER", "userid");
        String username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser","EntraIDTenant", "OWNS_USER", "name");
        String groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "groupid");
        String groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
		// Unlike the principal lookups, the site collection name is searched within the given
		// systemid.
		String sitecollectionname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "SiteCollection", "SharePoint", "OWNS_SITECOLLECTION", systemid, "name");
        String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
        String spid = "";
        String spname = "";
        boolean isuser = false;
        boolean isgroup = false;
        // The user test comes first, so when both ids are found the group values are dropped. With
        // userid "" and groupid "g1", spid becomes "g1", spname becomes the group name and isgroup
        // is set.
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
        // spid is non-empty exactly when one of the branches above ran.
        if (spid != null && !spid.equals("")) {
            // Fix Issue with \ in principal name
            spid = spid.replace("\\", "\\\\");
                 
            // Person              
            String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
            String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
            String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
                
            // A lookup may return null or the literal text "null"; both become "" so that the
            // replace calls and the emptiness tests below never see null.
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
            // Surname "Doe" and given name "Jane" give "Doe, Jane"; if either part is empty, the
            // full name stays "".
            if (!personsurname.equals("") && !persongivenname.equals("")) {
                personfullname = personsurname + ", " + persongivenname;
            }
            // The site collection fills the source name and type, and the principal name fills the
            // target name and type; the person uniqueid and full name go in the last two
            // arguments.
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname,
                    sitecollectionname, 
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
            // The reply is compared case-insensitively; on any reply other than "success" the data
            // is left alone and nothing is logged.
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
                targetobject.appendNode("sitecollectionname", sitecollectionname);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                // For DELETE only the text of the first "level" node in the incoming data is kept,
                // wrapped in a new properties element; other event types copy the incoming
                // properties child as it is.
                if (eventtype.equalsIgnoreCase("DELETE")){
                    XML newpdata = new XML(data);
                    String level = newpdata.findNode("level").getText();
                    XML newproperties = new XML("properties");
                    newproperties.appendNode("level",level);
                    newdata.appendXML(newproperties);
                } else {
                    newdata.appendXML(properties);
                }
                // The stored XML places the principal under sourceobject and the site collection
                // under targetobject.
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
            // With no principal found, every descriptive argument is blank and status "2" is
            // written for the same id and action.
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

            if (success.equalsIgnoreCase("success")){ 
                log.info("History entry " + id + " could not be enriched.");
            }
        }
	}
}
