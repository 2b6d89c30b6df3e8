/*
 * Enriches one mailbox history event. The mailbox identifier comes from the mailboxid node of the
 * event's XML payload when the event type is DELETE in any letter case; otherwise it is the
 * mailboxid property reached via OWNS_MAILBOX from System. A null or empty identifier yields
 * status "2" with blank fields. Any other value is stored as the source name, with the system name
 * and the type MAILBOX, under status "1".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class MAILBOXEnrichmentHelper implements EnrichmentHelper {

    @Override
    public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
            String eventtype, String data) throws Exception {
        // Fill variables
        String sourceobjecttype = "MAILBOX";

        String mailboxid = "";

        if (eventtype.equalsIgnoreCase("DELETE")) {
            XML newdata = new XML(data);
            mailboxid = newdata.findNode("mailboxid").getText();
        } else {
            mailboxid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Mailbox", "System", "OWNS_MAILBOX", systemid, "mailboxid");
        }

        if (mailboxid == null || mailboxid.equals("")) {
            String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
            // Report that entry could not be enriched
            if (success.equalsIgnoreCase("success")) {
                log.info("History entry " + id + " could not be enriched.");
            }
        } else {

            // Each backslash is doubled, e.g. mb\1 becomes mb\\1.
            mailboxid = mailboxid.replace("\\", "\\\\");

            // The system name is looked up only when an identifier was found.
            String systemname = historyEnrichmentHelper.getSystemNameById(systemid);

            // Fill the actual update of OBJECTCODE with return code if data was enriched or not enriched
            String success = historyEnrichmentHelper.updateHistoryEntry(systemname, mailboxid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");

            // Report that entry was enriched
            if (success.equalsIgnoreCase("success")) {
                // No log line is written when updateHistoryEntry returns anything but "success".
                log.info("History entry " + id + " successfully enriched.");
            }
        }

    }
}
