/*
 * Enriches a history entry relating a SharePoint subsite to an SPGroup. The group id and name are
 * read for the target unique id and the subsite name for the source unique id. If a group id
 * exists, the entry's names and types are written with status "1", using backslash-escaped names.
 * After a "success" reply, the entry's data is rebuilt as XML. Without a group id the fields are
 * blanked with status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class SPGROUP2SUBSITEEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception
	{
		String sourceobjecttype = "SUBSITE";
		String targetobjecttype = "SPGROUP";
		String spgroupid = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SPGroup", "SharePoint", "OWNS_GROUP", systemid, "spgroupid");
		String spgroupname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SPGroup", "SharePoint", "OWNS_GROUP", systemid, "name");
		// The subsite name is read under the SubSite object type and the OWNS_SUBSITE relation, in
		// the SharePoint category.
		String subsitename = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "SubSite", "SharePoint", "OWNS_SUBSITE", systemid, "name");
		String systemname = historyEnrichmentHelper.getSystemNameById(systemid);
		
		// Only a non-null, non-empty group id leads to enrichment; names may still be null here.
		if (spgroupid != null && !spgroupid.equals(""))
		{
			spgroupid = spgroupid.replace("\\", "\\\\");
			
			// Here, and in no other sibling helper shown, the subsite and group names also go
			// through maskBackslashes for updateHistoryEntry, while the XML below receives them
			// unescaped and only the id escaped.
			String successrelation = historyEnrichmentHelper.updateHistoryEntry(systemname, maskBackslashes(subsitename), sourceobjecttype, maskBackslashes(spgroupname), targetobjecttype, id, "1", thisaction, "", "", "", "");
			
			// The data rewrite and the success log happen only if the reply equals "success",
			// ignoring case.
			if ( successrelation.equalsIgnoreCase("success") ) 
			{
				/* Append the properties to the data from the database for auto completion */
				XML properties = new XML(data).findChildNode("properties");
		        XML newdata = new XML("data");
		        
		        XML sourceobject = new XML("sourceobject");
				sourceobject.appendNode("spgroupname", spgroupname);
				sourceobject.appendNode("spgroupid", spgroupid);
				
		        XML targetobject = new XML("targetobject");
		        // The XML holds the raw subsite name, so "Team\Site" appears there with one
		        // backslash but reaches updateHistoryEntry as "Team\\Site".
		        targetobject.appendNode("subsitename", subsitename);
		        
		        newdata.appendXML(sourceobject);
		        newdata.appendXML(targetobject);
		        
		        // DELETE events carry only the level value forward; others append the incoming
		        // properties element whole.
		        if (eventtype.equalsIgnoreCase("DELETE"))
		        {
		        	XML newpdata =  new XML(data);
		        	String level = newpdata.findNode("level").getText();
		        	
		        	XML newproperties =  new XML("properties");
		        	newproperties.appendNode("level", level);		        	
		        	newdata.appendXML(newproperties);
		        }
		        else
		        {
		        	newdata.appendXML(properties);
		        }
		        historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
		        
		        sourceobject.detach();
		        sourceobject = null;
		        targetobject.detach();
		        targetobject = null;
		        newdata.detach();
		        newdata = null;
		        
		        log.info("History entry " + id + " successfully enriched.");
			}
		}
		else
		{
			// Fallback with status "2": empty arguments, and no data rewrite.
			String successrelation = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			
			if ( successrelation.equalsIgnoreCase("success") ) 
			{
				log.info("History entry " + id + " could not be enriched.");
			}
		}
	}

	/**
	 * Null passes through as null; otherwise every backslash is doubled, e.g. "a\b" becomes
	 * "a\\b".
	 */
	private static String maskBackslashes(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\");
	}
}
