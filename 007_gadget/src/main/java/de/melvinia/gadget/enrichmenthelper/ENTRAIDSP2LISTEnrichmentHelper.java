/*
 * Enriches one history entry for a list assignment of an Entra ID security principal. The target
 * unique id is resolved to a user or, failing that, to a group, and the list and system names are
 * read. The resolved names go to updateHistoryEntry, and the entry's XML data is rebuilt only
 * after that call reports success. When no user id or group id is found, the entry is marked with
 * status "2" and blank fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

// SP to List assignment
// sourceobject = List
// targetobject = security principal (Entra ID user or group)

public class ENTRAIDSP2LISTEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
	
		String sourceobjecttype = "LIST";
		String targetobjecttype = "SECURITYPRINCIPAL";
		String spuniqueid = "";
		String userid = "";
		String username = "";
		String groupid = "";
		String groupname = "";
		String listname = "";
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
		// The user and group lookups run without systemid, but the list name lookup is limited to
		// it. Every principal lookup runs, even once a user has matched.
		userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "userid");
		username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "name");
		groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "groupid");
		groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
		listname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "List", "SharePoint", "OWNS_LIST", systemid, "name");
		systemname = historyEnrichmentHelper.getSystemNameById(systemid);
		
		if ((((userid != null) && !(userid.equals(""))) || ((groupid != null) && !(groupid.equals("")))))
		{
			// The user branch is tried first, so a principal that is both a user and a group is
			// recorded as a user.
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
			// Each backslash is doubled, so A\B is stored as A\\B. Only the XML sees this escaped
			// id.
			spid = spid.replace("\\", "\\\\");
			
			personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
			personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
			persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
			
			// A lookup that returns null, or the text "null", becomes an empty string.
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
			// For example, surname Lee and given name Ann give "Lee, Ann". If either part is
			// empty, the full name stays empty, and any doubled backslashes carry into it.
			if (!(personsurname.equals("")) && !(persongivenname.equals("")))
			{
				personfullname = personsurname + ", " + persongivenname;
			}
			
			// Status "1" is written with the resolved names. A result other than "success" (in any
			// case) skips the data rebuild and the log line.
			success = historyEnrichmentHelper.updateHistoryEntry(systemname, listname, sourceobjecttype, spname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			if (success.equalsIgnoreCase("success"))
			{
				// Enrich  data field
				XML properties = (new XML(data)).findChildNode("properties");
				XML newdata = new XML("data");
				XML sourceobject = new XML("sourceobject");
				// The principal is placed under sourceobject, and the list name under
				// targetobject.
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
				targetobject.appendNode("listname", listname);
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
				// A DELETE keeps just the first level node from the original data, in a new
				// properties element. Other event types copy the whole original properties node.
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
				// toString runs before the detach calls, so detaching leaves the stored data
				// intact.
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString()); 
				sourceobject.detach(); sourceobject = null;
				targetobject.detach(); targetobject = null;
				newdata.detach(); newdata = null;
				log.info("History entry " + id + " successfully enriched.");
			}
		}
		else
		{
			// This is the unresolved path: status "2" with empty names. The message is logged only
			// when this update succeeds.
			success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
			{
				log.info("History entry " + id + " could not be enriched.");
			}
		}
	}
	
}
