/*
 * Enriches one history entry for a person event. The code gets the surname and given name and
 * stores them as "Surname, Givenname" on the entry, together with the person's uniqueid. If either
 * name is missing, it sets status "2" instead.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * This class provides the enrichment method to prepare and enrich the history entry for persons, including deleted ones.
 */

public class PERSONEnrichmentHelper implements EnrichmentHelper
{	
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data)
	{
		String sourceobjecttype="PERSON";
		String surname="";	
		String givenname="";
		// DELETE events read both names from the event data XML; other events read them from the
		// Person node that the system owns.
		if(eventtype.equalsIgnoreCase("DELETE"))
		{
			XML newdata=new XML(data);
			surname=newdata.findNode("surname").getText();
			givenname=newdata.findNode("givenname").getText();
		}
		else
		{
			surname=historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Person","System","OWNS_PERSON",systemid,"surname");
			givenname=historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Person","System","OWNS_PERSON",systemid,"givenname");
		}
		// Both names must be non-null and non-empty, otherwise the entry is blanked.
		if (surname!=null&&!surname.equals("")&&givenname!=null&&!givenname.equals(""))
		{
			// Backslashes are doubled, so O\Brien becomes O\\Brien.
			givenname=givenname.replace("\\", "\\\\");
			surname=surname.replace("\\", "\\\\");
			String systemname=historyEnrichmentHelper.getSystemNameById(systemid);
			String fullname = "";
            if (!surname.equals("") && !givenname.equals(""))
            {
                  fullname = surname + ", " + givenname;
            }			
			// Passes status "1", with the combined name used as the source name and again as the
			// person name, and sourceobjectuniqueid as the person id. For example, Doe and Jane
			// give "Doe, Jane", and the target fields stay empty.
			String success=historyEnrichmentHelper.updateHistoryEntry(systemname,surname+", "+givenname,sourceobjecttype,"","",id,"1",thisaction,sourceobjectuniqueid,surname+", "+givenname,"", "");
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
