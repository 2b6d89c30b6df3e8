/*
 * Enriches one history entry for an event that links an Entra ID group (source) to an Entra ID
 * user (target) in one system. It reads the user's id and name, the group's name and the system
 * name through the history helper. The user id alone decides the outcome. When the id is present,
 * the code records names, types and linked person on the entry, then rewrites the entry's data as
 * a small XML summary. When it is missing, the entry gets status "2" with blank fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * This class provides the enrichment method to prepare and enrich the history entry for an Entra ID user managing a group.
 */

public class MANAGER2GROUPENTRAIDEnrichmentHelper implements EnrichmentHelper
{
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log,DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception
	{
		String targetobjecttype="ENTRAIDUSER";
		String sourceobjecttype="ENTRAIDGROUP";
		String useruniqueid=targetobjectuniqueid;
		// The user lookups use EntraIDUser over OWNS_USER and the group lookup uses EntraIDGroup
		// over OWNS_GROUP, all restricted to systemid.
		String userid=historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "EntraIDUser","System","OWNS_USER",systemid,"userid");
		String username=historyEnrichmentHelper.getPropertyValueFromDB(useruniqueid, "EntraIDUser","System","OWNS_USER",systemid,"name");
		String groupname=historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "EntraIDGroup","System","OWNS_GROUP",systemid,"name");
		String systemname=historyEnrichmentHelper.getSystemNameById(systemid);
		
		// Only the user id is tested, so an empty username or groupname is still recorded as
		// enriched.
		if (userid!=null&&!userid.equals(""))
		{
			// Doubles each backslash, so CORP\jdoe becomes CORP\\jdoe; this id appears only in the
			// XML below, and username is stored unescaped.
			userid=userid.replace("\\", "\\\\");
			String personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid,"uniqueid");
			String personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid,"surname");
			String persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid,"givenname");
		    // Null results and the literal text "null" are both turned into "", so the replace and
		    // equals calls that follow are safe from null.
		    if(personuniqueid==null||personuniqueid.equals("null")){personuniqueid="";}
		    if(personsurname==null||personsurname.equals("null")){personsurname="";}
		    if(persongivenname==null||persongivenname.equals("null")){persongivenname="";}
		    persongivenname=persongivenname.replace("\\", "\\\\");
		    personsurname=personsurname.replace("\\", "\\\\");
            String personfullname = "";
            // Both parts are needed, for example Doe and Jane give "Doe, Jane"; with either one
            // empty the full name stays "".
            if (!personsurname.equals("") && !persongivenname.equals(""))
            {
                  personfullname = personsurname + ", " + persongivenname;
            }
            log.info("personfullname: "+personfullname);
			// Status "1" marks the entry as enriched, with group as source and user as target; the
			// XML step runs only when the helper answers "success", in any letter case.
			String success=historyEnrichmentHelper.updateHistoryEntry(systemname,groupname,sourceobjecttype,username,targetobjecttype,id,"1",thisaction,"","",personuniqueid, personfullname);
			if(success.equalsIgnoreCase("success"))
			{
				// The new data has the form
				// <data><systemname/><sourceobject><groupname/></sourceobject><targetobject><username/><userid/></targetobject></data>.
				XML newdata=new XML("data");
				newdata.appendNode("systemname", systemname);
				XML sourceobject=new XML("sourceobject");
				sourceobject.appendNode("groupname", groupname);
				XML targetobject=new XML("targetobject");
				targetobject.appendNode("username", username);
				targetobject.appendNode("userid", userid);
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction,newdata.toString());
				// Each node is detached after the string form has been written.
				sourceobject.detach();
				sourceobject=null;
				targetobject.detach();
				targetobject=null;
				newdata.detach();
				newdata=null;
				log.info("History entry "+id+" successfully enriched.");
			}
		}
		else
		{
			// Without a user id, the entry is reset to status "2" with empty fields.
			String success=historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","", "");
			if(success.equalsIgnoreCase("success"))
			{
				log.info("History entry "+id+" could not be enriched.");
			}
		}
	}
}
