/*
 * Enriches one history entry for a page assignment of an Entra ID security principal. The target
 * unique id is resolved first as a user, then as a group, and the page and system names are read
 * alongside. These values reach the entry through updateHistoryEntry, and the XML data field is
 * rebuilt only when that call returns success. If no user id or group id turns up, the entry is
 * marked with status "2" and empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

// SP to Page assignment
// sourceobject = Page
// targetobject = security principal (Entra ID user or group)

public class ENTRAIDSP2PAGEEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
		
		String targetobjecttype = "SECURITYPRINCIPAL";
		String sourceobjecttype = "PAGE";
		String spuniqueid = "";
		String userid = "";
		String username = "";
		String groupid = "";
		String groupname = "";
		String pagename = "";
		String systemname = "";
		String personsurname = "";
		String persongivenname = "";
		String personuniqueid = "";
		String personfullname = "";
		String spid = "";
		String spname = "";
		String success = "";
		boolean isuser = false;
		boolean isgroup = false;
		
		spuniqueid = targetobjectuniqueid;
		// The user and group lookups do not use systemid, while the page name lookup does. Each of
		// the four principal lookups runs even after a user is found.
		userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "userid");
		username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "name");
		groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "groupid");
		groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
		pagename = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Page", "SharePoint", "OWNS_PAGE", systemid, "name");
		systemname = historyEnrichmentHelper.getSystemNameById(systemid);
		
		if ((((userid != null) && !(userid.equals(""))) || ((groupid != null) && !(groupid.equals("")))))
		{
			// Checking the user first means a principal found as both user and group is treated as
			// a user, and isgroup stays false.
			if ((userid != null) && !(userid.equals("")))
			{
				spid = userid;
				spname = username;
				isuser = true;
			}
			else if ((groupid != null) && !(groupid.equals("")))
			{
				spid = groupid;
				spname = groupname;
				isgroup = true;
			}
		}
		
		if ((spid != null) && !(spid.equals("")))
		{
			// Every backslash is doubled, so A\B becomes A\\B. This escaped form appears only in
			// the XML data.
			spid = spid.replace("\\", "\\\\");
			
			personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
			personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
			persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
			
			// A null value or the literal "null" returned by a lookup is replaced with an empty
			// string.
			if ((personuniqueid == null) || (personuniqueid.equals("null")))
			{
				personuniqueid = "";
			}
			if ((personsurname == null) || (personsurname.equals("null")))
			{
				personsurname = "";
			}
			if ((persongivenname == null) || (persongivenname.equals("null")))
			{
				persongivenname = "";
			}
			
			persongivenname = persongivenname.replace("\\", "\\\\");
			personsurname = personsurname.replace("\\", "\\\\");
			
			personfullname = "";
			// With surname Lee and given name Ann, the result is "Lee, Ann". A missing surname or
			// given name leaves the full name empty.
			if (!(personsurname.equals("")) && !(persongivenname.equals("")))
			{
				personfullname = personsurname + ", " + persongivenname;
			}
			
			// Status "1" marks the entry as resolved. The data rebuild and the log line follow
			// only if this returns "success" in any letter case.
			success = historyEnrichmentHelper.updateHistoryEntry(systemname, pagename, sourceobjecttype, spname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			if (success.equalsIgnoreCase("success"))
			{
				// Enrich data field
				XML properties = (new XML(data)).findChildNode("properties");
				XML newdata = new XML("data");
				XML sourceobject = new XML("sourceobject");
				// The principal goes under sourceobject, and the page name under targetobject.
				if (isuser)
				{
					sourceobject.appendNode("username", spname);
					sourceobject.appendNode("userid", spid);
				}
				else if (isgroup)
				{
					sourceobject.appendNode("groupname", spname);
					sourceobject.appendNode("groupid", spid);
				}
				XML targetobject = new XML("targetobject");
				targetobject.appendNode("pagename", pagename);
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
				// On DELETE, the new properties element holds only the first level node from the
				// original data. Other events reuse the original properties node.
				if (eventtype.equalsIgnoreCase("DELETE") == true)
				{
					// Look up current permission level
					XML newpdata = new XML(data);
					String level = newpdata.findNode("level").getText();
					XML newproperties = new XML("properties");
					newproperties.appendNode("level", level);
					newdata.appendXML(newproperties);
				}
				else
				{
					newdata.appendXML(properties);
				}
				// The stored string is created before detaching, so the detach calls do not affect
				// it.
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString()); 
				sourceobject.detach(); sourceobject = null;
				targetobject.detach(); targetobject = null;
				newdata.detach(); newdata = null;
				log.info("History entry " + id + " successfully enriched.");
			}
		}
		else
		{
			// When no principal is found, status "2" is written with blank names, and the message
			// is logged only if the update succeeds.
			success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
			{
				log.info("History entry " + id + " could not be enriched.");
			}
		}
	}
	
}
