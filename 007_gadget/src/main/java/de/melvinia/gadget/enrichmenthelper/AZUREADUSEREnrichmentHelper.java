/*
 * Enriches a history entry about a user object with its user id, system name and linked person.
 * For DELETE events, the user id and the user name are read from the entry's XML data, and the
 * person is then found by that name. Other events look up the id in the database and find the
 * person by sourceobjectuniqueid. A non-empty id leads to an update with errorcode "1"; a null or
 * empty id leads to errorcode "2" with empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Functions used for the enrichment of an AZUREADUSER entry
 */
public class AZUREADUSEREnrichmentHelper implements EnrichmentHelper {


    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
        String sourceobjecttype="AZUREADUSER";
        String userid="";
        String username="";
        // eventtype is compared ignoring case. The stored data must contain userid and name nodes.
        if (eventtype.equalsIgnoreCase("DELETE")) {
            // Determine the user id and name of the history entry from its stored data
            XML newdata = new XML(data);
            userid=newdata.findNode("userid").getText();
            username=newdata.findNode("name").getText();
        }
        else userid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "AzureADUser", "System", "OWNS_USER", systemid, "userid");
        // If the user id is valid (non-empty/non-null)...
        if (userid!=null && !userid.equals("")) {
            userid = userid.replace("\\", "\\\\");
            // Retrieve the other enriched properties of the history entry
            String systemname= historyEnrichmentHelper.getSystemNameById(systemid);
            String personfullname="";
            String personuniqueid="";
            String personsurname="";
            String persongivenname="";
            // The person source follows the same split as the id: the stored user name for DELETE,
            // and the user's uniqueid for every other event.
            if (eventtype.equalsIgnoreCase("DELETE")) {
                personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username,"uniqueid");
                personsurname = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username,"surname");
                persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUsernameFromDB(username,"givenname");
            }
            else {
                personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid,"uniqueid");
                personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid,"surname");
                persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(sourceobjectuniqueid,"givenname");
            }
            // A Java null or the literal text "null" is turned into an empty string before
            // masking, so replace never runs on null.
            if (personuniqueid==null||personuniqueid.equals("null")) personuniqueid="";
            if (personsurname==null||personsurname.equals("null")) personsurname="";
            if (persongivenname==null||persongivenname.equals("null")) persongivenname="";
            persongivenname=persongivenname.replace("\\","\\\\");
            personsurname=personsurname.replace("\\","\\\\");
            // The full name needs both parts non-empty; surname "S" and given name "G" give "S,
            // G".
            if (!personsurname.equals("") && !persongivenname.equals("")) personfullname=personsurname+", "+persongivenname;

            // Update the history entry with its enriched properties
            String success= historyEnrichmentHelper.updateHistoryEntry(systemname,userid,sourceobjecttype,"","",id,"1",thisaction,personuniqueid,personfullname,"","");
            // Only a "success" result, compared ignoring case, is logged.
            if (success.equalsIgnoreCase("success")) log.info("History entry "+id+" successfully enriched.");
        } else {
            // If the user id is unknown, errorcode "2" (entry could not be enriched)
            String success= historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","","");
            // Failed updates on this path are not logged.
            if (success.equalsIgnoreCase("success")) log.info("History entry "+id+" could not be enriched.");
        }
    }

}
