/*
 * Enriches a history entry for a share. On DELETE events the share name comes from the event's XML
 * data, and otherwise from the database. A non-empty name is written, escaped, with status "1",
 * type SHARE and the system name. Otherwise status "2" is written with empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SHAREEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction,
			String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
			String eventtype, String data) {

		String sharename;
		String sourceobjecttype = "SHARE";
		
		sharename = "";
		
		// The match ignores case. On this path data must contain a name node, whose text becomes
		// the share name.
		if (eventtype.equalsIgnoreCase("DELETE")) {
			XML newdata = new XML(data);
			sharename = newdata.findNode("name").getText();
		} else {
			sharename = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Share","System","OWNS_SHARE",systemid,"name");
		}

		if (sharename != null && !sharename.equals("")) {

			// Each backslash is doubled, so "\\srv\d" becomes "\\\\srv\\d".
			sharename = sharename.replace("\\", "\\\\");

			String systemname = historyEnrichmentHelper.getSystemNameById(systemid); // get systemname

			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, sharename, sourceobjecttype, "", "", id, "1",
					thisaction, "", "", "", "");

			if (success.equalsIgnoreCase("success")) {
				log.info("History entry " + id + " successfully enriched.");
			}

		} else { // could not be enriched

			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");

			if (success.equalsIgnoreCase("success")) { // enrichmentstatus has been updated
				log.info("History entry " + id + " could not be enriched.");
			}

		}

	}
}
