/*
 * Enriches a history entry about a single account with its object id, application name and linked
 * person, and writes them to the entry. For DELETE events the object id is read from an objectid
 * node in the entry's XML data. Other events look it up through sourceobjectuniqueid. A non-blank
 * id leads to an update with errorcode "1"; otherwise errorcode "2" is written with empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Functions used for the enrichment of an ACCOUNT entry
 */
public class ACCOUNTEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) {
        // Only the source side is filled in. The target id and type go to the update as empty
        // strings.
        String sourceobjecttype="ACCOUNT";
        String objectid="";
        String accountname="";
        // eventtype is compared ignoring case, so "delete" also takes this path. The data must
        // contain objectid and name nodes.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            objectid=newdata.findNode("objectid").getText();
            accountname=newdata.findNode("name").getText();
        }
        else objectid= historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Account", "Application", "OWNS_ACCOUNT", systemid, "objectid");
        if (objectid!=null && !objectid.isBlank()) {
            objectid=objectid.replace("\\", "\\\\");
            String applicationname= historyEnrichmentHelper.getApplicationNameById(systemid);
            String personfullname="";
            String personuniqueid="";
            String personsurname="";
            String persongivenname="";
            // Person lookups run only for non-DELETE events. For DELETE all person fields stay
            // empty, so no person id or full name is written.
            if (!eventtype.equalsIgnoreCase("DELETE")) {
                personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByAccountUniqueidFromDB(sourceobjectuniqueid,"uniqueid");
                personsurname = historyEnrichmentHelper.getPersonPropertyValueByAccountUniqueidFromDB(sourceobjectuniqueid,"surname");
                persongivenname = historyEnrichmentHelper.getPersonPropertyValueByAccountUniqueidFromDB(sourceobjectuniqueid,"givenname");
            }
            // A Java null or the text "null" becomes an empty string, which keeps the following
            // replace calls off null.
            if (personuniqueid==null||personuniqueid.equals("null")) personuniqueid="";
            if (personsurname==null||personsurname.equals("null")) personsurname="";
            if (persongivenname==null||persongivenname.equals("null")) persongivenname="";
            persongivenname=persongivenname.replace("\\","\\\\");
            personsurname=personsurname.replace("\\","\\\\");
            // Only exactly empty parts suppress the full name; surname "S" and given name "G" give
            // "S, G".
            if (!personsurname.equals("") && !persongivenname.equals("")) personfullname=personsurname+", "+persongivenname;
            // Update the history entry with its enriched properties
            String success= historyEnrichmentHelper.updateHistoryEntry(applicationname,objectid,sourceobjecttype,"","",id,"1",thisaction,personuniqueid,personfullname,"","");
            // Nothing is logged when the update returns anything other than "success".
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry "+id+" successfully enriched.");
            }
        } else {
            // If the object id is unknown, errorcode "2" (entry could not be enriched)
            String success = historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","","");
            if (success.equalsIgnoreCase("success")) log.info("History entry "+id+" could not be enriched.");
        }
    }

}
