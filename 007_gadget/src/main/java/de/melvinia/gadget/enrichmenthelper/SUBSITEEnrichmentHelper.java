/*
 * Enriches a history entry about a single subsite, with no target object. The subsite id comes
 * from the data XML on DELETE and from the database for other events. A found id is escaped and
 * stored as the object name with status "1". A missing or empty id marks the entry with status
 * "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SUBSITEEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception
	{
		String sourceobjecttype = "SUBSITE";
		String subsiteid = "";
		
		// For DELETE events the subsiteid node of the incoming data supplies the id, with no
		// database lookup.
		if (eventtype.equalsIgnoreCase("DELETE"))
		{
			XML newdata = new XML(data);
			subsiteid = newdata.findNode("subsiteid").getText();
		}
		else
		{
			// Non-DELETE events read subsiteid for the source unique id under the System category
			// and the OWNS_SUBSITE relation.
			subsiteid = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "SubSite", "System", "OWNS_SUBSITE", systemid, "subsiteid");
		}
		
		if (subsiteid != null && !subsiteid.equals(""))
		{
			// A backslash becomes two, e.g. S\1 turns into S\\1, before the id is written.
			subsiteid = subsiteid.replace("\\", "\\\\");
			
			String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
			// The escaped subsite id is the object name; the target name and type stay empty.
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, subsiteid, sourceobjecttype, "", "", id, "1", thisaction, "", "", "", "");
				
			if ( success.equalsIgnoreCase("success") ) 
			{
				log.info("History entry " + id + " successfully enriched.");
			}
		}
		else
		{
			// Fallback: status "2" and empty descriptive arguments.
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			
			if ( success.equalsIgnoreCase("success") ) 
			{
				log.info("History entry " + id + " could not be enriched.");
			}
		}
	}
}
