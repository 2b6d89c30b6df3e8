/*
 * Enriches a history entry for a security object. On DELETE events the object id is read from the
 * event's XML data, and otherwise from the database. With a non-empty id, it writes status "1",
 * the escaped id, type SECURITYOBJECT and the name returned for systemid by
 * getApplicationNameById. Without an id, it writes status "2" with empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SECURITYOBJECTEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction,
			String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
			String eventtype, String data) {

		String objectid;
		String sourceobjecttype = "SECURITYOBJECT";
		
		objectid = "";
		
		// The match ignores case, so "delete" also takes the XML path. On this path data must
		// contain an objectid node.
		if (eventtype.equalsIgnoreCase("DELETE")) {
			XML newdata = new XML(data); // create XML object from data string and collect information
			objectid = newdata.findNode("objectid").getText();
		} else {
			objectid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"SecurityObject","Application","OWNS_SECURITYOBJECT",systemid,"objectid");
		}

		if (objectid != null && !objectid.equals("")) {

			// Each backslash is doubled, so "a\b" becomes "a\\b".
			objectid = objectid.replace("\\", "\\\\");

			String applicationname = historyEnrichmentHelper.getApplicationNameById(systemid); // get applicationname

			String success = historyEnrichmentHelper.updateHistoryEntry(applicationname, objectid, sourceobjecttype, "", "", id, "1",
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
