/*
 * Enriches one history entry for a library assignment of an Entra ID security principal. The
 * target unique id is looked up first as a user, then as a group, along with the library name and
 * the system name. A principal that is found is written to the entry through updateHistoryEntry,
 * and the XML data field is rebuilt and saved only if that call reports success. If neither a user
 * id nor a group id is found, the entry is given status "2" instead.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

// SP to Library assignment 
// sourceobject = Library
// targetobject = security principal (Entra ID user or group)

public class ENTRAIDSP2LIBRARYEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
	
		String sourceobjecttype = "LIBRARY";
		String targetobjecttype = "SECURITYPRINCIPAL";
		String spuniqueid = "";
		String userid = "";
		String username = "";
		String groupid = "";
		String groupname = "";
		String libraryname = "";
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
		// The principal lookups ignore systemid, while the library name is scoped to it. All four
		// principal lookups run even when the user is already found.
		userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "userid");
		username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "name");
		groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "groupid");
		groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
		libraryname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Library", "SharePoint", "OWNS_LIBRARY", systemid, "name");
		systemname = historyEnrichmentHelper.getSystemNameById(systemid);
		
		if ((((userid != null) && !(userid.equals(""))) || ((groupid != null) && !(groupid.equals("")))))
		{
			// A user wins over a group: if both ids are set, spid and spname come from the user
			// and isgroup stays false.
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
			// Backslashes are doubled, so A\B becomes A\\B. The escaped id goes only into the XML,
			// not into updateHistoryEntry.
			spid = spid.replace("\\", "\\\\");
			
			personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
			personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
			persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
			
			// A null result and the literal text "null" both count as empty here.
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
			// Both parts are needed: surname Lee and given name Ann give "Lee, Ann", while a
			// missing part leaves the full name empty.
			if (!(personsurname.equals("")) && !(persongivenname.equals("")))
			{
				personfullname = personsurname + ", " + persongivenname;
			}
			
			// Status "1" marks a resolved entry. The data field is rebuilt only if this call
			// returns "success" in any letter case; otherwise nothing is logged.
			success = historyEnrichmentHelper.updateHistoryEntry(systemname, libraryname, sourceobjecttype, spname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			if (success.equalsIgnoreCase("success"))
			{
				// Enrich  data field
				XML properties = (new XML(data)).findChildNode("properties");
				XML newdata = new XML("data");
				XML sourceobject = new XML("sourceobject");
				// The principal goes under sourceobject and the library name under targetobject.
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
				targetobject.appendNode("libraryname", libraryname);
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
				// On DELETE, only the first level node found in the original data is kept, wrapped
				// in a fresh properties element. Other events copy the original properties node
				// unchanged.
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
				// The string is taken before the nodes are detached, so the detach calls cannot
				// change what is stored.
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString()); 
				sourceobject.detach(); sourceobject = null;
				targetobject.detach(); targetobject = null;
				newdata.detach(); newdata = null;
				log.info("History entry " + id + " successfully enriched.");
			}
		}
		else
		{
			// No principal was found, so the entry gets status "2" and blank names. The log line
			// appears only if this update succeeds.
			success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
			{
				log.info("History entry " + id + " could not be enriched.");
			}
		}
	}
	
}
