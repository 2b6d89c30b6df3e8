/*
 * Enriches a history entry that records a link between an account and a security object. It looks
 * up both object ids and names, the application name and the account's person, and writes them
 * back to the entry. When both ids are found, the entry is updated with errorcode "1". Only if
 * that update reports success is an XML data block with the application name and both objects'
 * names and ids also written. When either id is null or blank, the entry gets errorcode "2" with
 * empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Functions used for the enrichment of an ACCOUNT2SO Relationship entry
 */
public class ACCOUNT2SOEnrichmentHelper implements EnrichmentHelper {

    /**
     * The names and the application name are fetched before the id check, so these lookups run
     * even on the errorcode "2" path; all reads and writes go through historyEnrichmentHelper with
     * the given DatabaseAction.
     */
    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) {
        String sourceobjecttype="ACCOUNT";
        String targetobjecttype="SECURITYOBJECT";
        String sourceobjectid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Account","Application","OWNS_ACCOUNT",systemid,"objectid");
        // The account id is looked up from sourceobjectuniqueid and the security object id from
        // targetobjectuniqueid.
        String targetobjectid = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"SecurityObject","Application","OWNS_SECURITYOBJECT",systemid,"objectid");
        String accountname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Account","Application","OWNS_ACCOUNT",systemid,"name");
        String securityobjectname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"SecurityObject","Application","OWNS_SECURITYOBJECT",systemid,"name");
        String applicationname= historyEnrichmentHelper.getApplicationNameById(systemid);
        // isBlank also rejects ids made only of whitespace, so an id of "  " is treated as
        // unknown.
        if (sourceobjectid!=null && !sourceobjectid.isBlank() && targetobjectid!=null && !targetobjectid.isBlank()) {
            // Each single backslash is doubled: CORP\app1 becomes CORP\\app1. The masked ids are
            // the ones stored in the entry and in the XML below.
            sourceobjectid= sourceobjectid.replace("\\", "\\\\");
            targetobjectid= targetobjectid.replace("\\", "\\\\");
            // Person data comes from the person reached through the account's uniqueid, with one
            // lookup per property.
            String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByAccountUniqueidFromDB(sourceobjectuniqueid,"uniqueid");
            String personsurname = historyEnrichmentHelper.getPersonPropertyValueByAccountUniqueidFromDB(sourceobjectuniqueid,"surname");
            String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByAccountUniqueidFromDB(sourceobjectuniqueid,"givenname");
            // Both a Java null and the literal text "null" become an empty string, so the replace
            // and isBlank calls below never see null.
            if (personuniqueid==null||personuniqueid.equals("null")) personuniqueid="";
            if (personsurname==null||personsurname.equals("null")) personsurname="";
            if (persongivenname==null||persongivenname.equals("null")) persongivenname="";
            persongivenname=persongivenname.replace("\\","\\\\");
            personsurname=personsurname.replace("\\","\\\\");
            String personfullname="";
            // The full name is built only when both parts are non-blank, as surname, comma and
            // given name: "S" and "G" give "S, G". If either part is missing, it stays empty.
            if (!personsurname.isBlank() && !persongivenname.isBlank()) personfullname=personsurname+", "+persongivenname;
            // Update the history entry with its enriched properties
            String success= historyEnrichmentHelper.updateHistoryEntry(applicationname,sourceobjectid,sourceobjecttype,targetobjectid,targetobjecttype,id,"1",thisaction,personuniqueid,personfullname,"","");
            // The data block is written only when the result equals "success", ignoring case. Any
            // other result writes no data and logs nothing.
            if (success.equalsIgnoreCase("success")) {
                // The resulting structure is data holding applicationname, a sourceobject and a
                // targetobject, each with a name and a masked id.
                XML newdata = new XML("data");
                newdata.appendNode("applicationname",applicationname);
                XML sourceobject = new XML("sourceobject");
                sourceobject.appendNode("accountname",accountname);
                // These ids already carry the backslash masking from above, so the XML holds the
                // masked form.
                sourceobject.appendNode("accountobjectid",sourceobjectid);
                XML targetobject = new XML("targetobject");
                targetobject.appendNode("securityobjectname",securityobjectname);
                targetobject.appendNode("securityobjectobjectid",targetobjectid);
                newdata.appendXML(sourceobject);
                newdata.appendXML(targetobject);
                historyEnrichmentHelper.updateHistoryEntryData(id,thisaction,newdata.toString());
                // The three XML objects are detached and their references cleared after their
                // string form has been written.
                sourceobject.detach();sourceobject=null;
                targetobject.detach();targetobject=null;
                newdata.detach();newdata=null;
                log.info("History entry "+id+" successfully enriched.");
            }
        } else {
            // If either of the id values is unknown, errorcode "2" (entry could not be enriched)
            String success = historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","","");
            // Only a "success" result is logged; any other result of this update passes without a
            // log line.
            if (success.equalsIgnoreCase("success")) log.info("History entry "+id+" could not be enriched.");
        }
    }

}
