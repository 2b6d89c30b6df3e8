/*
 * Enriches one history entry for a page event. The code finds the page id, then records the system
 * name and page id on the entry with status "1". If no id is found, it blanks the entry with
 * status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * This class provides the enrichment method to prepare and enrich the history entry for pages, including deleted ones.
 */

public class PAGEEnrichmentHelper implements EnrichmentHelper
{
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log,DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception
	{
		String sourceobjecttype="PAGE";
		String pageid="";
		// A DELETE event takes the id from the pageid node in the event data XML; any other event
		// reads it from the Page node that the system owns in the graph.
		if (eventtype.equalsIgnoreCase("DELETE"))
		{
			XML newdata=new XML(data);
			pageid=newdata.findNode("pageid").getText();
		}
		else
		{
			pageid=historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Page","System","OWNS_PAGE",systemid,"pageid");
		}
		if (pageid!=null&&!pageid.equals(""))
		{
			// Doubles each backslash before the id is stored, so a\b becomes a\\b.
			pageid=pageid.replace("\\", "\\\\");
			String systemname=historyEnrichmentHelper.getSystemNameById(systemid);
			// The page id fills the source-name slot, and all target and person fields stay empty.
			String success=historyEnrichmentHelper.updateHistoryEntry(systemname,pageid,sourceobjecttype,"","",id,"1",thisaction,"","","", "");
			if(success.equalsIgnoreCase("success"))
			{
				log.info("History entry "+id+" successfully enriched.");
			}
		}
		else
		{
			String success=historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","", "");
			if(success.equalsIgnoreCase("success"))
			{
				log.info("History entry "+id+" could not be enriched.");
			}
		}
	}
}
