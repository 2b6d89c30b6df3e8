/*
 * Enriches one history entry for a mailbox assignment of an Entra ID security principal. It
 * resolves the target unique id as a user or else a group, and reads the mailbox and system names.
 * It then writes them with updateHistoryEntry and, only on a reported success, replaces the
 * entry's XML data with a rebuilt version. Without a user id or group id, the entry is set to
 * status "2" with blank fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

// SP to Mailbox assignment
// sourceobject = Mailbox
// targetobject = security principal (Entra ID user or group)

public class ENTRAIDSP2MAILBOXEnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception {
	
		String sourceobjecttype = "MAILBOX";
		String targetobjecttype = "SECURITYPRINCIPAL";
		String spuniqueid = "";
		String userid = "";
		String username = "";
		String groupid = "";
		String groupname = "";
		String mailboxname = "";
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
		// The principal lookups are not scoped to systemid, whereas the mailbox name lookup is.
		// All four principal lookups run, whatever the earlier ones return.
		userid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "userid");
		username = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDUser", "EntraIDTenant", "OWNS_USER", "name");
		groupid = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "groupid");
		groupname = historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(spuniqueid, "EntraIDGroup", "EntraIDTenant", "OWNS_GROUP", "name");
		mailboxname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Mailbox", "System", "OWNS_MAILBOX", systemid, "name");
		systemname = historyEnrichmentHelper.getSystemNameById(systemid);
		
		if ((((userid != null) && !(userid.equals(""))) || ((groupid != null) && !(groupid.equals("")))))
		{
			// A user takes precedence: when both ids exist, spid and spname come from the user,
			// and isgroup remains false.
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
			// Backslashes are doubled, e.g. A\B turns into A\\B. The doubled id is used only in
			// the XML below.
			spid = spid.replace("\\", "\\\\");
			
			personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "uniqueid");
			personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "surname");
			persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid, "givenname");
			
			// Both a null result and the string "null" are normalised to an empty string.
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
			// The full name needs both parts: surname Lee and given name Ann yield "Lee, Ann";
			// with either part missing, it stays empty.
			if (!(personsurname.equals("")) && !(persongivenname.equals("")))
			{
				personfullname = personsurname + ", " + persongivenname;
			}
			
			// Status "1" records the resolved names. Only a "success" result, in any letter case,
			// leads to the data rebuild.
			success = historyEnrichmentHelper.updateHistoryEntry(systemname, mailboxname, sourceobjecttype, spname, targetobjecttype, id, "1", thisaction, "", "", personuniqueid, personfullname);
			if (success.equalsIgnoreCase("success"))
			{
				// Enrich  data field
				XML properties = (new XML(data)).findChildNode("properties");
				XML newdata = new XML("data");
				XML sourceobject = new XML("sourceobject");
				XML targetobject = new XML("targetobject");
				// Unlike the library, list and page assignments, here the mailbox name sits under
				// sourceobject and the principal under targetobject.
				sourceobject.appendNode("mailboxname", mailboxname);
				if (isuser)
				{
					targetobject.appendNode("username", spname);
					targetobject.appendNode("userid", spid);
				}
				else if (isgroup)
				{
					targetobject.appendNode("groupname", spname);
					targetobject.appendNode("groupid", spid);
				}
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
				// For DELETE, the first level node of the original data becomes the only child of
				// a new properties element. Any other event appends the original properties node
				// as it is.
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
				// The XML text is produced before the detach calls, so they cannot alter the
				// stored data.
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString()); 
				sourceobject.detach(); sourceobject = null;
				targetobject.detach(); targetobject = null;
				newdata.detach(); newdata = null;
				log.info("History entry " + id + " successfully enriched.");
			}
		}
		else
		{
			// No principal matched, so status "2" is written with empty names. The log line is
			// emitted only if that write succeeds.
			success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");
			if (success.equalsIgnoreCase("success"))
			{
				log.info("History entry " + id + " could not be enriched.");
			}
		}
	}
	
}
