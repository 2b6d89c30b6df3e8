package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

public class command implements GadgetPage{

	/**
	 * Filters accounts for the session's person in the "applicationitresponsible" role. It needs a
	 * DACSession stored under "dacsession", and a missing one fails with a NullPointerException on
	 * personglobaluniqueid().
	 */
	public void filterAccountsForITManagerCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		// Name, surname and givenname are lower-cased before filtering, so each of these request
		// parameters must be present. The other filter values are passed on with their case and
		// nulls unchanged.
		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String surname        = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname      = gdRequest.getParameter("ftGivenname").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate       = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String status        = gdRequest.getParameter("ftStatus");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		// The null check comes after toLowerCase has already run, so it never catches a missing
		// parameter. The value "all", in any case, becomes an empty string, so DataHelper receives
		// "" for "every application" and never the literal word.
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		// The value of "sorttype" is read and then discarded; only sortfield and sortdirection
		// reach the query.
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		// Empty or missing "page" and "size" keep the defaults of page 1 with 10 rows. Any other
		// value goes through Integer.parseInt, so non-numeric text throws NumberFormatException,
		// and zero or negative numbers are passed on unchecked.
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		// Sorting falls back to "name" ascending when no field or direction is given. A supplied
		// direction is passed on as is, with no check against ASC or DESC.
		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		// The role string is the only argument that differs from
		// filterAccountsForResponsibleCertifications, which passes "accountresponsible" instead.
		XML xml = DataHelper.filterAccountsForGovernanceView(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, surname, givenname, application, certificationid, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Same parameter handling as filterAccountsForITManagerCertifications, but the accounts are
	 * selected for the "accountresponsible" role.
	 */
	public void filterAccountsForResponsibleCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String surname        = gdRequest.getParameter("ftSurname").toLowerCase();
		String givenname      = gdRequest.getParameter("ftGivenname").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate       = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String status        = gdRequest.getParameter("ftStatus");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);

		XML xml = DataHelper.filterAccountsForGovernanceView(gdRequest.log, managerglobaluniqueid, "accountresponsible", name, surname, givenname, application, certificationid, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * This variant reads no session and passes no person id or role, so the permissions are not
	 * narrowed to the current user.
	 */
	public void filterPermissionsForGovernanceView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		int pagesize = 10;
		int page = 1;

		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate       = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("duedate: " + duedate);

		XML xml = DataHelper.filterPermissionsForGovernanceView(gdRequest.log, name, description, application, certificationid, opencertificationrequests, duedate, type, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Scoped to the session person as "applicationitresponsible". It uses the
	 * DataHelper.filterPermissionsForGovernanceView overload that also takes the id and the role.
	 */
	public void filterPermissionsForITManagerCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String certificationid = gdRequest.getParameter("ftCertificationid");
		String opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		String duedate   	 = gdRequest.getParameter("ftDuedate");
		String type          = gdRequest.getParameter("ftType");
		String application   = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("duedate: " + duedate);

		XML xml = DataHelper.filterPermissionsForGovernanceView(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, description, application, certificationid, opencertificationrequests, duedate, type, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Risk-analysis filter with data area and criticality in place of certification fields. Here
	 * ftType keeps its case while name, description and application are lower-cased.
	 */
	public void filterRiskanalysisForITManagerPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();

		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String type           = gdRequest.getParameter("ftType");
		String application    = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String dataarea       = gdRequest.getParameter("ftDataarea");
		String criticality    = gdRequest.getParameter("ftCriticality");
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("dataarea: " + dataarea);
		gdRequest.log.info("criticality: " + criticality);
		XML xml = DataHelper.filterPermissionsForRiskanalysisView(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, description, application, type, dataarea, criticality, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	/**
	 * Returns quickfilter counts for the session person only. It takes no request parameters and
	 * needs the "dacsession" attribute.
	 */
	public void getPermissionITAppManagerRiskQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = DataHelper.getPermissionITAppManagerRiskQuickfilterCount(gdRequest.log, managerglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	public void getPermissionITAppManagerSodQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xml = DataHelper.getPermissionITAppManagerSodQuickfilterCount(gdRequest.log, managerglobaluniqueid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Same inputs as filterRiskanalysisForITManagerPermissions, but routed to the SoD query.
	 */
	public void filterSodForITManagerPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		int pagesize = 10;
		int page = 1;
		String managerglobaluniqueid = dacsession.personglobaluniqueid();

		String name           = gdRequest.getParameter("ftName").toLowerCase();
		String description    = gdRequest.getParameter("ftDescription").toLowerCase();
		String type           = gdRequest.getParameter("ftType");
		String application    = gdRequest.getParameter("ftApplication").toLowerCase();
		if(application != null && application.equalsIgnoreCase("all")){
			application = "";
		}
		String dataarea       = gdRequest.getParameter("ftDataarea");
		String criticality    = gdRequest.getParameter("ftCriticality");
		String sortfield     = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}

		if(sortfield == null || sortfield.equals("")){
			sortfield = "name";
		}
		if(sortdirection == null || sortdirection.equals("")){
			sortdirection = "ASC";
		}

		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("description: " + description);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("dataarea: " + dataarea);
		gdRequest.log.info("criticality: " + criticality);
		XML xml = DataHelper.filterSodForITManagerPermissions(gdRequest.log, managerglobaluniqueid, "applicationitresponsible", name, description, application, type, dataarea, criticality, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	public void filterDataareasForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		// "globaluniqueid" takes precedence, and "uniqueid" is only read when it is absent or
		// empty.
		if(globaluniqueid == null || globaluniqueid.isEmpty())
			globaluniqueid = gdRequest.getParameter("uniqueid");

		// Both filters are lower-cased here, so the "name" and "applicationname" parameters must
		// be present, or toLowerCase throws a NullPointerException.
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();

		String showall = gdRequest.getParameter("showall");
		// The unfiltered count acts as a gate: when it comes back null, the filtered count and the
		// detail list are never queried and the response gets no XML.
		XML xmlDataareacount = DataHelper.filterDataareasForPermissionCount(gdRequest.log, globaluniqueid);
		if(xmlDataareacount != null) {
			XML xmlDataareacountFilter = DataHelper.filterDataareasForPermissionCount(gdRequest.log, globaluniqueid, namelow, applicationnamelow);
			XML xmlDataareaDetails = DataHelper.filterDataareasForPermission(gdRequest.log, globaluniqueid, namelow, showall, applicationnamelow);
			// The total count node goes in first and the filtered count second, both after the
			// detail entries; a reader of the response depends on this order.
			xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
			xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
			gdResponse.appendXML(xmlDataareaDetails);
		}
	}

	/**
	 * Same flow as filterDataareasForPermission: the total count gates the work, and the total and
	 * filtered counts are appended in that order.
	 */
	public void filterFunctionalareasForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		if(globaluniqueid == null || globaluniqueid.isEmpty())
			globaluniqueid = gdRequest.getParameter("uniqueid");

		String namelow = gdRequest.getParameter("name").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();

		String showall = gdRequest.getParameter("showall");
		XML xmlFunctionalareacount = DataHelper.filterFunctionalareasForPermissionCount(gdRequest.log, globaluniqueid);
		if(xmlFunctionalareacount != null) {
			XML xmlFunctionalareacountFilter = DataHelper.filterFunctionalareasForPermissionCount(gdRequest.log, globaluniqueid, namelow, applicationnamelow);
			XML xmlFunctionalareaDetails = DataHelper.filterFunctionalareasForPermission(gdRequest.log, globaluniqueid, namelow, showall, applicationnamelow);
			xmlFunctionalareaDetails.appendXML(xmlFunctionalareacount.getFirstChild());
			xmlFunctionalareaDetails.appendXML(xmlFunctionalareacountFilter.getFirstChild());
			gdResponse.appendXML(xmlFunctionalareaDetails);
		}
	}

	/**
	 * SoD variant of filterDataareasForPermission, following the same gate and the same count
	 * order.
	 */
	public void filterDataareasForPermissionSod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		if(globaluniqueid == null || globaluniqueid.isEmpty())
			globaluniqueid = gdRequest.getParameter("uniqueid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		XML xmlDataareacount = DataHelper.filterDataareasForPermissionSodCount(gdRequest.log, globaluniqueid);
		if (xmlDataareacount != null) {
			XML xmlDataareacountFilter = DataHelper.filterDataareasForPermissionSodCount(gdRequest.log, globaluniqueid, namelow, applicationnamelow);
			XML xmlDataareaDetails = DataHelper.filterDataareasForPermissionSod(gdRequest.log, globaluniqueid, namelow, showall, applicationnamelow);
			xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
			xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
			gdResponse.appendXML(xmlDataareaDetails);
		}
	}

	/**
	 * Unlike the other data-area handlers, this one does not fall back to "uniqueid" when
	 * "globaluniqueid" is missing or empty.
	 */
	public void getEligibleDataareasForPermission(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
	    String namelow = gdRequest.getParameter("name").toLowerCase();
	    String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
	    String showall = gdRequest.getParameter("showall");

	    // entries are separated by ';', fields by ','; field 0 is the data area id, field 3 the operation
	    String addedDataareasString = gdRequest.getParameter("addedDataareas");

	    List<String> excludedIdsList = new ArrayList<>();
	    List<String> reincludedIdsList = new ArrayList<>();

	    if (addedDataareasString != null && !addedDataareasString.isEmpty()) {
	        String[] entries = addedDataareasString.split(";");
	        for (String entry : entries) {
	            // split(";") on a string like "a;;b" gives an empty middle element, and this skips
	            // it. Trailing separators are already dropped by split itself.
	            if (entry == null || entry.isEmpty()) continue;
	            String[] parts = entry.split(",");
	            // Entries with fewer than four comma-separated fields are skipped silently, so a
	            // malformed entry neither excludes nor reincludes its data area.
	            if (parts.length >= 4) {
	                String dataareaid = parts[0];
	                String operation = parts[3];

	                // Only an operation of "delete", in any letter case, puts the id back in;
	                // every other operation, including an empty field, counts as an exclusion. A
	                // string such as "a1,x,y,add;b2,x,y,delete" yields excluded [a1] and
	                // reincluded [b2].
	                if ("delete".equalsIgnoreCase(operation)) {
	                    reincludedIdsList.add(dataareaid);
	                } else {
	                    excludedIdsList.add(dataareaid);
	                }
	            }
	        }
	    }

	    // The lists become arrays so they can be passed to the DataHelper calls; with no
	    // "addedDataareas" parameter both arrays are empty, not null.
	    String[] excludedIds = excludedIdsList.toArray(new String[0]);
	    String[] reincludedIds = reincludedIdsList.toArray(new String[0]);

	    // The unfiltered count is fetched first, and the filtered count and details are only
	    // fetched when it is non-null; on a null count nothing is appended to the response.
	    XML xmlDataareacount = DataHelper.getEligibleDataareasForPermissionCount(gdRequest.log, globaluniqueid, excludedIds, reincludedIds);
	    if (xmlDataareacount != null) {
	        XML xmlDataareacountFilter = DataHelper.getEligibleDataareasForPermissionCount(
	            gdRequest.log, globaluniqueid, namelow, applicationnamelow, excludedIds, reincludedIds);

	        XML xmlDataareaDetails = DataHelper.getEligibleDataareasForPermission(
	            gdRequest.log, globaluniqueid, namelow, applicationnamelow, showall, excludedIds, reincludedIds);

	        // The unfiltered total goes in before the filtered total, so whoever reads the
	        // response can tell the two count nodes apart by their order under the details node.
	        xmlDataareaDetails.appendXML(xmlDataareacount.getFirstChild());
	        xmlDataareaDetails.appendXML(xmlDataareacountFilter.getFirstChild());
	        gdResponse.appendXML(xmlDataareaDetails);
	    }
	}
	
}
