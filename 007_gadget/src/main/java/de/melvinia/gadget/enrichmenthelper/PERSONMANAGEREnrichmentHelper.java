/*
 * Enriches one history entry whose source and target are both persons. It reads surname, given
 * name and three org units for each side under the given system, and joins each side's org units
 * into a department path. When all four names are present, it writes the entry with status "1". If
 * that write reports success, it also stores an XML payload with each side's name and department.
 * Otherwise it writes status "2" with empty fields.
 */
package de.melvinia.gadget.enrichmenthelper;

import de.melvinia.gadget.EnrichmentHelper;
import de.melvinia.gadget.HistoryEnrichmentHelper;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

public class PERSONMANAGEREnrichmentHelper implements EnrichmentHelper {

	@Override
	public void enrich(HistoryEnrichmentHelper historyEnrichmentHelper, Logger log, DatabaseAction thisaction,
			String id, String systemid, String sourceobjectuniqueid, String targetobjectuniqueid, String objectcode,
			String eventtype, String data) {

		String sourcesurname;
		String sourcegivenname;
		String sourceorgunit1;
		String sourceorgunit2;
		String sourceorgunit3;
		String targetsurname;
		String targetgivenname;
		String targetorgunit1;
		String targetorgunit2;
		String targetorgunit3;
		String sourcedepartment = "";
		String targetdepartment = "";
		// The flag stays true until an org unit has been used. It decides whether the next usable
		// unit starts the path or is appended after " > ".
		boolean setfirstdepartment = true;
		String sourceobjecttype = "PERSON";
		String targetobjecttype = "PERSON";

		sourcesurname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"surname");
		sourcegivenname = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"givenname");
		sourceorgunit1 = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"orgunit1");
		sourceorgunit2 = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"orgunit2");
		sourceorgunit3 = historyEnrichmentHelper.getPropertyValueFromDB(sourceobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"orgunit3");
		

		// An org unit counts only when it is non-null, non-empty and not the literal text "null".
		// Example: orgunit1 "Sales", orgunit2 "" and orgunit3 "EMEA" give "Sales > EMEA". Only
		// orgunit2 "IT" gives "IT", and none leaves "".
		if ((sourceorgunit1 != null) && !sourceorgunit1.equals("null") && (!sourceorgunit1.equals(""))) {
			sourcedepartment = sourceorgunit1;
			setfirstdepartment = false;
		}
		if ((sourceorgunit2 != null) && !sourceorgunit2.equals("null") && (!sourceorgunit2.equals(""))) {
			if (!setfirstdepartment) {
				sourcedepartment += " > " + sourceorgunit2;
			} else {
				sourcedepartment = sourceorgunit2;
			}
			setfirstdepartment = false;
		}
		if ((sourceorgunit3 != null) && !sourceorgunit3.equals("null") && (!sourceorgunit3.equals(""))) {
			if (!setfirstdepartment) {
				sourcedepartment += " > " + sourceorgunit3;
			} else {
				sourcedepartment = sourceorgunit3;
			}
			setfirstdepartment = false;
		}

		
		targetsurname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"surname");
		targetgivenname = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"givenname");
		targetorgunit1 = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"orgunit1");
		targetorgunit2 = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"orgunit2");
		targetorgunit3 = historyEnrichmentHelper.getPropertyValueFromDB(targetobjectuniqueid,"Person","System","OWNS_PERSON",systemid,"orgunit3");
		
		// The flag must be reset here. Otherwise the first target unit would be appended to "" and
		// the path would start with " > ".
		setfirstdepartment = true;

		if ((targetorgunit1 != null) && !targetorgunit1.equals("null") && (!targetorgunit1.equals(""))) {
			targetdepartment = targetorgunit1;
			setfirstdepartment = false;
		}
		if ((targetorgunit2 != null) && !targetorgunit2.equals("null") && (!targetorgunit2.equals(""))) {
			if (!setfirstdepartment) {
				targetdepartment += " > " + targetorgunit2;
			} else {
				targetdepartment = targetorgunit2;
			}
			setfirstdepartment = false;
		}
		if ((targetorgunit3 != null) && !targetorgunit3.equals("null") && (!targetorgunit3.equals(""))) {
			if (!setfirstdepartment) {
				targetdepartment += " > " + targetorgunit3;
			} else {
				targetdepartment = targetorgunit3;
			}
			setfirstdepartment = false;
		}


		String systemname = historyEnrichmentHelper.getSystemNameById(systemid); // get systemname

		// All four names must be non-null and non-empty. Org units are optional, so an empty
		// department never blocks enrichment.
		if (targetgivenname != null && !targetgivenname.equals("") && targetsurname != null && !targetsurname.equals("")
				&& sourcesurname != null && !sourcesurname.equals("") && sourcegivenname != null
				&& !sourcegivenname.equals("")) {

			// Each backslash in the four names is doubled, so "Doe\Jr" becomes "Doe\\Jr". The
			// department strings are used as read.
			targetsurname = targetsurname.replace("\\", "\\\\");
			targetgivenname = targetgivenname.replace("\\", "\\\\");

			sourcesurname = sourcesurname.replace("\\", "\\\\");
			sourcegivenname = sourcegivenname.replace("\\", "\\\\");

			String targetfullname = "";
			if (!targetsurname.equals("") && !targetgivenname.equals("")) {
				targetfullname = targetsurname + ", " + targetgivenname;
			}

			String sourcefullname = "";
			if (!sourcesurname.equals("") && !sourcegivenname.equals("")) {
				sourcefullname = sourcesurname + ", " + sourcegivenname;
			}

			// Both sides use the escaped "surname, givenname" form, e.g. "Doe, Jane". That form is
			// the display name and the full name, next to each side's unique id.
			String success = historyEnrichmentHelper.updateHistoryEntry(systemname, sourcesurname + ", " + sourcegivenname, sourceobjecttype, targetsurname + ", " + targetgivenname, targetobjecttype, id, "1",
					thisaction, sourceobjectuniqueid, sourcefullname, targetobjectuniqueid, targetfullname);

			// The payload is built only when the status write returns "success", in any letter
			// case. Otherwise nothing more is written or logged.
			if (success.equalsIgnoreCase("success")) {
				
				log.info("History entry " + id + " successfully enriched.");
				
				XML newdata = new XML("data");
				
				XML sourceobject = new XML("sourceobject");
				// The XML receives the masked names, with each backslash doubled.
				sourceobject.appendNode("name", sourcesurname + ", " + sourcegivenname);
				sourceobject.appendNode("department", sourcedepartment);
				
				XML targetobject = new XML("targetobject");
				targetobject.appendNode("name", targetsurname + ", " + targetgivenname);
				targetobject.appendNode("department", targetdepartment);
				
				newdata.appendXML(sourceobject);
				newdata.appendXML(targetobject);
	
				historyEnrichmentHelper.updateHistoryEntryData(id, thisaction, newdata.toString());
				
				// Each element is detached and its reference cleared once its string form has been
				// handed to updateHistoryEntryData.
				sourceobject.detach();
				sourceobject = null;
				targetobject.detach();
				targetobject = null;
				newdata.detach();
				newdata = null;
			}

		} else { // could not be enriched

			// On this path no XML payload is written.
			String success = historyEnrichmentHelper.updateHistoryEntry("", "", "", "", "", id, "2", thisaction, "", "", "", "");

			if (success.equalsIgnoreCase("success")) { // enrichmentstatus has been updated
				log.info("History entry " + id + " could not be enriched.");
			}

		}

	}

}
