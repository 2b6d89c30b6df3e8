/*
 * Enriches one history entry for a permission event between a resource (source) and a security
 * principal (target). The source is resolved first as a folder of the system, then as a file
 * inside one of the system's folders. The target goes through a cascade of system and domain
 * lookups, and each step sets both the id and the display name. When both ids are found, the entry
 * is updated with types and, for users, the linked person. The entry's data XML is then rebuilt
 * with names, ids and permission properties; otherwise the entry gets status "2".
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.xml.XML;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * This class provides the enrichment method to prepare and enrich the history entry for permissions, including deleted ones.
 */

public class PERMISSIONSEnrichmentHelper implements EnrichmentHelper
{
	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log,DatabaseAction thisaction, String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode, String eventtype, String data) throws Exception
	{
		// Both types stay "" unless a lookup below succeeds, so an unresolved side keeps an empty
		// type.
		String targetobjecttype="";
        String sourceobjecttype="";
        
		QueryParameters queryParameters=new QueryParameters();
		
		// The first attempt treats the resource as a folder owned by this system: folderid becomes
		// the id and name becomes the display name for the XML.
		String sourceobjectname=historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Resource","System","OWNS_FOLDER",systemid,"folderid");
		String sourceobjectdataname=historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid, "Resource","System","OWNS_FOLDER",systemid,"name");
		if (sourceobjectname==null||sourceobjectname.equals("")||sourceobjectname.equalsIgnoreCase("null"))
		{
			// not a folder, look the resource up as a file inside a folder
			queryParameters=new QueryParameters();
			// Queries the system graph directly for a Resource with this uniqueid, reached via
			// HAS_FILE from a Folder that the system owns through OWNS_FOLDER; uniqueid and
			// systemid are passed through addParameter.
			sourceobjectname=CollectorEngine.systemdb.getString("match(r:Resource{uniqueid:"+queryParameters.addParameter("uniqueid", sourceobjectuniqueid, "r")+"})<-[:HAS_FILE]-(:Folder)<-[:OWNS_FOLDER]-(s:System{systemid:"+queryParameters.addParameter("systemid", systemid, "s")+"})  return r.fileid as sourceobjectname", "sourceobjectname", queryParameters.getQueryParameters());
			// A second query of the same shape returns the file's display name instead of its
			// fileid.
			sourceobjectdataname=CollectorEngine.systemdb.getString("match(r:Resource{uniqueid:"+queryParameters.addParameter("uniqueid", sourceobjectuniqueid, "r")+"})<-[:HAS_FILE]-(:Folder)<-[:OWNS_FOLDER]-(s:System{systemid:"+queryParameters.addParameter("systemid", systemid, "s")+"})  return r.name as sourceobjectdataname", "sourceobjectdataname", queryParameters.getQueryParameters());
			// If the file lookup also fails, sourceobjecttype stays "", and the empty or null id
			// sends the entry to the failure branch below.
			if (sourceobjectname!=null&&!sourceobjectname.equals("")&&!sourceobjectname.equalsIgnoreCase("null"))
			{
				sourceobjecttype="FILE";
			}
		}
		else
		{
			sourceobjecttype="FOLDER";
		}
		
		// The target cascade takes the first match: a user of this system (USER), then a group of
		// this system (GROUP), then a user of an ActiveDirectoryDomain (USER), then a domain group
		// (GROUP).
		String targetobjectname=historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal","System","OWNS_USER",systemid,"userid");
		String targetobjectdataname=historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal","System","OWNS_USER",systemid,"name");
		if (targetobjectname!=null&&!targetobjectname.equals("")&&!targetobjectname.equalsIgnoreCase("null"))
		{
			targetobjecttype="USER";
		}
		else
		{
			// The group lookup here replaces both the id and the display name, like the domain
			// lookups below.
			targetobjectname=historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal","System","OWNS_GROUP",systemid,"groupid");
			targetobjectdataname=historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid, "SecurityPrincipal","System","OWNS_GROUP",systemid,"name");
			if (targetobjectname!=null&&!targetobjectname.equals("")&&!targetobjectname.equalsIgnoreCase("null"))
			{
				targetobjecttype="GROUP";
			}
			else
			{
				// The domain lookups ignore systemid and are tried only when neither a system user
				// nor a system group matched.
				targetobjectname=historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal","ActiveDirectoryDomain","OWNS_USER","userid");
				targetobjectdataname=historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal","ActiveDirectoryDomain","OWNS_USER","name");
				if (targetobjectname!=null&&!targetobjectname.equals("")&&!targetobjectname.equalsIgnoreCase("null"))
				{
					targetobjecttype="USER";
				}
				else
				{
					targetobjectname=historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal","ActiveDirectoryDomain","OWNS_GROUP","groupid");
					targetobjectdataname=historyEnrichmentHelper.getPropertyValueWithoutSystemidFromDB(targetobjectuniqueid, "SecurityPrincipal","ActiveDirectoryDomain","OWNS_GROUP","name");
					if (targetobjectname!=null&&!targetobjectname.equals("")&&!targetobjectname.equalsIgnoreCase("null"))
					{
						targetobjecttype="GROUP";
					}
				}
			}
		}
		
		
		String systemname=historyEnrichmentHelper.getSystemNameById(systemid);
		
		// Like the earlier checks, this one rejects null, empty or literal "null" ids.
		if (sourceobjectname!=null&&!sourceobjectname.equals("")&&!sourceobjectname.equalsIgnoreCase("null")&&targetobjectname!=null&&!targetobjectname.equals("")&&!targetobjectname.equalsIgnoreCase("null"))
		{
			// Doubles backslashes in both ids, so DOMAIN\Admins becomes DOMAIN\\Admins; the
			// display names are left as they were read.
			sourceobjectname=sourceobjectname.replace("\\", "\\\\");
			targetobjectname=targetobjectname.replace("\\", "\\\\");
			String personuniqueid = "";
			String personsurname = "";
			String persongivenname = "";
			String personfullname = "";
			// Person data is looked up only for USER targets, so group targets keep an empty
			// person id and full name.
			if (targetobjecttype.equalsIgnoreCase("user")) {
				personuniqueid = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid,"uniqueid");
				personsurname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid,"surname");
			    persongivenname = historyEnrichmentHelper.getPersonPropertyValueByUniqueidFromDB(targetobjectuniqueid,"givenname");
			    // Null results and the text "null" become "", so the replace calls below cannot
			    // hit null.
			    if(personuniqueid==null||personuniqueid.equals("null")){personuniqueid="";}
			    if(personsurname==null||personsurname.equals("null")){personsurname="";}
			    if(persongivenname==null||persongivenname.equals("null")){persongivenname="";}
			    persongivenname=persongivenname.replace("\\", "\\\\");
			    personsurname=personsurname.replace("\\", "\\\\");
	            // For example, surname Doe and given name Jane give "Doe, Jane"; if either is
	            // missing the full name stays "".
	            if (!personsurname.equals("") && !persongivenname.equals(""))
	            {
	                  personfullname = personsurname + ", " + persongivenname;
	            }
			}
			// Status "1" is set with the resolved names and types, and the data XML below is
			// rebuilt only when this returns "success".
			String success=historyEnrichmentHelper.updateHistoryEntry(systemname,sourceobjectname,sourceobjecttype,targetobjectname,targetobjecttype,id,"1",thisaction,"","",personuniqueid,personfullname);
			if(success.equalsIgnoreCase("success"))
			{
				log.info("History entry "+id+" successfully enriched.");
				// Taken from the original data before the branch, and used only for events other
				// than DELETE.
				XML properties=new XML(data).findChildNode("properties");
				XML newdata=new XML("data");
				XML sourceobject=new XML("sourceobject");
				// Source and target each get name, the display name, and id, the escaped id.
				sourceobject.appendNode("name", sourceobjectdataname);
				sourceobject.appendNode("id", sourceobjectname);
				XML targetobject=new XML("targetobject");
				targetobject.appendNode("name", targetobjectdataname);
				targetobject.appendNode("id", targetobjectname);
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
				// For DELETE, the four permission values are picked from anywhere in the original
				// data and packed into a fresh <properties>; other events copy the existing
				// properties element as it is.
				if(eventtype.equalsIgnoreCase("DELETE"))
				{
					XML newpdata=new XML(data);
					String type="";
					List<XML> xmlTest=newpdata.findNodes("type");
					// the last "type" node wins
					for(XML elx:xmlTest)
			    	{
						type=elx.getText();
			    	}
					
					String level=newpdata.findNode("level").getText();
					String inheritanceflags=newpdata.findNode("inheritanceflags").getText();
					String inherited=newpdata.findNode("inherited").getText();
					XML newproperties=new XML("properties");
					newproperties.appendNode("type", type);
					newproperties.appendNode("level", level);
					newproperties.appendNode("inheritanceflags", inheritanceflags);
					newproperties.appendNode("inherited", inherited);
					newdata.appendXML(newproperties);
				}
				else
				{
					newdata.appendXML(properties);
				}
				// The entry's data becomes
				// <data><sourceobject/><targetobject/><properties/></data>.
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction,newdata.toString());
				sourceobject.detach();
				sourceobject=null;
				targetobject.detach();
				targetobject=null;
				newdata.detach();
				newdata=null;
			}
		}
		else
		{
			// If the source or target is unresolved, the entry gets status "2" with blank fields.
			String success=historyEnrichmentHelper.updateHistoryEntry("","","","","",id,"2",thisaction,"","","", "");
			if(success.equalsIgnoreCase("success"))
			{
				log.info("History entry "+id+" could not be enriched.");
			}
		}
	}
}
