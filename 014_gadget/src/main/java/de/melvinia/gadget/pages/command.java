package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.Condition;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Validation;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACParameters;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACPolicyEngine;
import de.melvinia.plugin.daccord.DACReport;
import de.melvinia.plugin.daccord.DACReportEngine;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.daccord.Datafile;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.neo4j.box.ParameterBox;
import de.melvinia.plugin.neo4j.container.base.OrderBy;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.container.base.SearchDetail;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.commons.lang3.StringUtils;

public class command implements GadgetPage {

  @Override
  public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
  }

  @Override
  public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    // Default data is the same as the default method, which currently adds nothing to the
    // response.
    this.defaultmethod(gdRequest, gdSession, gdResponse);
  }

  public void getIntegrationpackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse){
    // Expects the "dacsession" entry to have been stored in the gadget session earlier. Every
    // method in this class reads it the same way.
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
  
    gdRequest.log.info("...[running]");
    try {
      // The package list is built for the session language.
      gdResponse.appendXML(DACIntegrationpackage.getIntegrationpackages(dacsession,gdSession.getLanguage()));
    } catch (DACSessionException e) {
      gdRequest.log.error("...[ERROR]: ", e);
      // Only DACSessionException is caught here. It is logged and the response is marked as an
      // error instead of success.
      gdResponse.setError();
    }
  }

  /**
   * Every field gets the "NOTAGS_NOQUOTES" validation plus a "LCHARN" condition with 250. The
   * "NOTNULL_NOTEMPTY" conditions are added only when allowNullOrEmpty is false.
   */
  private Validation getValidation(String field, boolean allowNullOrEmpty) {
    Validation validation = new Validation("NOTAGS_NOQUOTES");
    validation.addCondition(new Condition("LCHARN", 250));
    if (!allowNullOrEmpty) {
      validation.addConditions("NOTNULL_NOTEMPTY");
    }
    // Field names are matched case-insensitively, so "systemid" and "SystemId" both receive the
    // "INTEGER" conditions. Other fields get no type condition.
    switch (field.toUpperCase()) {
      case "SYSTEMID":
      case "OBJECTID":
        validation.addConditions("INTEGER");
        break;
    }

    return validation;
  }

  /**
   * Returns the last underscore-separated part, lowercased. For example, "STATUS_ACCOUNT_NAME"
   * gives "name" and "ABC" gives "abc". Null or blank input gives "".
   */
  private String getFieldname(String statuscode) {
    String fieldname = "";
    if (statuscode != null && statuscode.isBlank() == false) {
      try {
        // String.split drops trailing empty parts, so "_" yields an empty array and parts.length -
        // 1 is -1. The exception is caught and "" is returned.
        String[] parts = statuscode.split("_");
        fieldname = parts[parts.length - 1];
        fieldname = fieldname.toLowerCase();
      } catch (Exception e) {
        // do nothing
      }
    }
    return fieldname;
  }

  // ===============================================================
  // ALL ACCOUNTS MANAGED APPLICATIONS
  // ===============================================================

  public void getAllApplications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.debug("getAllApplications()...[running]");

    XML xmlApplications = null;
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    // get the list of applications
    xmlApplications = dacaction.getAccountsApplicationDataHelper().getAllApplications();
    // The application list is appended as returned and success is set unconditionally.
    gdResponse.appendXML(xmlApplications);
    gdResponse.setSuccess();
  }

  public void getAllManagedApplications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.debug("getAllApplications()...[running]");

    XML xmlApplications = null;
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    // The manager id comes from the session. Only the relation type is taken from the request.
    String managerglobaluniqueid = dacsession.personglobaluniqueid();
    String managerrelationtype = gdRequest.getParameter("managerrelationtype");
    gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
    gdRequest.log.info("managerrelationtype: " + managerrelationtype);

    // get the list of applications
    xmlApplications = dacaction.getAccountsApplicationDataHelper().getAllManagedApplications(managerglobaluniqueid,
        managerrelationtype);
    gdResponse.appendXML(xmlApplications);
    gdResponse.setSuccess();
  }

  public void getApplicationCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.debug("getApplicationCount()...[running]");

    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    // count the applications
    long count = dacaction.getAccountsApplicationDataHelper().count();
    // The count is sent as a single text node named "applicationcount".
    gdResponse.appendNode("applicationcount", Long.toString(count));
    gdResponse.setSuccess();
  }

  // ===============================================================
  // ACCOUNTMANAGEMENT
  // ===============================================================
  public void filterAllAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    // get the parameters transferred via the request
    String name = gdRequest.getParameter("ftName");
    String surname = gdRequest.getParameter("ftSurname");
    String givenname = gdRequest.getParameter("ftGivenname");
    String systemid = gdRequest.getParameter("ftSystemid");
    String lastused = gdRequest.getParameter("ftLastused");
    String accountsmanager = gdRequest.getParameter("ftAccountsmanager");
    String type = gdRequest.getParameter("ftType");
    String matching = gdRequest.getParameter("ftMatching");
    String status = gdRequest.getParameter("ftStatus");
    String customproperties = gdRequest.getParameter("ftCustomproperties");

    // get the system-environment for paging and sorting
    int pagesize = 10;
    int page = 1;
    if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
      // A page value that is not a whole number throws NumberFormatException, which this method
      // does not catch. Absent or empty values keep the defaults of page 1 and 10 rows per page.
      page = Integer.parseInt(gdRequest.getParameter("page"));
    }
    if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
      pagesize = Integer.parseInt(gdRequest.getParameter("size"));
    }

    // Surname and given name sort on their lowercase columns so ordering ignores case. An empty
    // value falls back to "name". Any other value is passed through unchanged.
    String sortfield = gdRequest.getParameter("sortfield"); // the field in which to sort
    if (sortfield.equalsIgnoreCase("surname")) {
      sortfield = "surnamelow";
    } else {
      if (sortfield.equalsIgnoreCase("givenname")) {
        sortfield = "givennamelow";
      } else {
        if (sortfield.isEmpty()) {
          sortfield = "name";
        }
      }
    }
    String sorttype = gdRequest.getParameter("sorttype"); // the type-cast
    String sortdirection = gdRequest.getParameter("sortdirection"); // the sort-direction
    gdRequest.log.info("...name: " + name);
    gdRequest.log.info("...surname: " + surname);
    gdRequest.log.info("...givenname: " + givenname);
    gdRequest.log.info("...systemid: " + systemid);
    gdRequest.log.info("...lastused: " + lastused);
    gdRequest.log.info("...type: " + type);
    gdRequest.log.info("...matching: " + matching);
    gdRequest.log.info("...status: " + status);
    gdRequest.log.info("...pagesize: " + pagesize);
    gdRequest.log.info("...page: " + page);
    gdRequest.log.info("...sortfield: " + sortfield);
    gdRequest.log.info("...sorttype: " + sorttype);
    gdRequest.log.info("...sortdirection: " + sortdirection);

    // generate the xml
    XML xmlfilterAllAccounts = dacaction.getAccountsAccountDataHelper().filterAllAccounts(name.toLowerCase(),
        surname.toLowerCase(), givenname.toLowerCase(), accountsmanager, systemid, lastused, type, status, matching,
        pagesize, page, sortfield, sorttype, sortdirection, customproperties);
    // and append it to the resultset
    gdResponse.appendXML(xmlfilterAllAccounts);
  }

  public void filterAllAccountsForApplicationManager(GadgetRequest gdRequest, GadgetSession gdSession,
      GadgetResponse gdResponse) {
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    // get the parameters transferred via the request
    String managerglobaluniqueid = dacsession.personglobaluniqueid();
    String managerrelationtype = gdRequest.getParameter("managerrelationtype");
    String name = gdRequest.getParameter("ftName");
    String surname = gdRequest.getParameter("ftSurname");
    String givenname = gdRequest.getParameter("ftGivenname");
    String systemid = gdRequest.getParameter("ftSystemid");
    String lastused = gdRequest.getParameter("ftLastused");
    String accountsmanager = gdRequest.getParameter("ftAccountsmanager");
    String type = gdRequest.getParameter("ftType");
    String matching = gdRequest.getParameter("ftMatching");
    String status = gdRequest.getParameter("ftStatus");
    String customproperties = gdRequest.getParameter("ftCustomproperties");

    // get the system-environment for paging and sorting
    int pagesize = 10;
    int page = 1;
    if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
      page = Integer.parseInt(gdRequest.getParameter("page"));
    }
    if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
      pagesize = Integer.parseInt(gdRequest.getParameter("size"));
    }

    // The sort mapping is the same as in filterAllAccounts. A change to one should be mirrored in
    // the other.
    String sortfield = gdRequest.getParameter("sortfield"); // the field in which to sort
    if (sortfield.equalsIgnoreCase("surname")) {
      sortfield = "surnamelow";
    } else {
      if (sortfield.equalsIgnoreCase("givenname")) {
        sortfield = "givennamelow";
      } else {
        if (sortfield.isEmpty()) {
          sortfield = "name";
        }
      }
    }
    String sorttype = gdRequest.getParameter("sorttype"); // the type-cast
    String sortdirection = gdRequest.getParameter("sortdirection"); // the sort-direction

    gdRequest.log.info("...managerglobaluniqueid: " + managerglobaluniqueid);
    gdRequest.log.info("...managerrelationtype: " + managerrelationtype);
    gdRequest.log.info("...name: " + name);
    gdRequest.log.info("...surname: " + surname);
    gdRequest.log.info("...givenname: " + givenname);
    gdRequest.log.info("...systemid: " + systemid);
    gdRequest.log.info("...lastused: " + lastused);
    gdRequest.log.info("...type: " + type);
    gdRequest.log.info("...matching: " + matching);
    gdRequest.log.info("...status: " + status);
    gdRequest.log.info("...pagesize: " + pagesize);
    gdRequest.log.info("...page: " + page);
    gdRequest.log.info("...sortfield: " + sortfield);
    gdRequest.log.info("...sorttype: " + sorttype);
    gdRequest.log.info("...sortdirection: " + sortdirection);

    // generate the xml
    XML xmlfilterAllAccounts = dacaction.getAccountsAccountDataHelper().filterAllAccounts(managerglobaluniqueid,
        managerrelationtype, name.toLowerCase(), surname.toLowerCase(), givenname.toLowerCase(), accountsmanager,
        systemid, lastused, type, status, matching, pagesize, page, sortfield, sorttype, sortdirection, customproperties);
    // and append it to the resultset
    gdResponse.appendXML(xmlfilterAllAccounts);
  }

  // ===============================================================
  // SECURITYOBJECT MANAGEMENT
  // ===============================================================
  public void filterAllSecurityobjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    // get the parameters transferred via the request
    String name = gdRequest.getParameter("ftName");
    String description = gdRequest.getParameter("ftDescription");
    String created = gdRequest.getParameter("ftCreated");
    String modified = gdRequest.getParameter("ftModified");
    String type = gdRequest.getParameter("ftType");
    String accountassignment = gdRequest.getParameter("ftAccountassignment");
    String rightsmanager = gdRequest.getParameter("ftRightsmanager");
    String systemid = gdRequest.getParameter("ftSystemid");
    String customproperties = gdRequest.getParameter("ftCustomproperties");

    String usageStr = gdRequest.getParameter("ftUsage");
    Float usage = null;
    // A blank usage leaves usage as null. Text that Float.valueOf cannot parse is swallowed and
    // also leaves null. Only a parsable number reaches the helper.
    if (usageStr.isBlank() == false) {
      try {
        usage = Float.valueOf(usageStr);
      } catch (NumberFormatException e) {
      }
    }

    // get the system-environment for paging and sorting
    int pagesize = 10;
    int page = 1;
    if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
      page = Integer.parseInt(gdRequest.getParameter("page"));
    }
    if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
      pagesize = Integer.parseInt(gdRequest.getParameter("size"));
    }

    String sortfield = gdRequest.getParameter("sortfield"); // the field in which to sort
    // Name maps to its lowercase column. "description" is deliberately left as given. An empty
    // value sorts by "namelow" rather than "name". Any other value passes through unchanged.
    if (sortfield.equalsIgnoreCase("name")) {
      sortfield = "namelow";
    } else {
      if (sortfield.equalsIgnoreCase("description")) {
      } else {
        if (sortfield.isEmpty()) {
          sortfield = "namelow";
        }
      }
    }
    String sorttype = gdRequest.getParameter("sorttype"); // the type-cast
    String sortdirection = gdRequest.getParameter("sortdirection"); // the sort-direction
    gdRequest.log.info("...name: " + name);
    gdRequest.log.info("...description: " + description);
    gdRequest.log.info("...created: " + created);
    gdRequest.log.info("...modified: " + modified);
    gdRequest.log.info("...type: " + type);
    gdRequest.log.info("...usage: " + usage);
    gdRequest.log.info("...systemid: " + systemid);
    gdRequest.log.info("...accountassignment: " + accountassignment);
    gdRequest.log.info("...pagesize: " + pagesize);
    gdRequest.log.info("...page: " + page);
    gdRequest.log.info("...sortfield: " + sortfield);
    gdRequest.log.info("...sorttype: " + sorttype);
    gdRequest.log.info("...sortdirection: " + sortdirection);

    // generate the xml
    XML xmlfilterAllSecurityObjects = dacaction.getAccountsSecurityObjectDataHelper().filterAllSecurityObjects(
        name.toLowerCase(), description.toLowerCase(), created, modified, type, usage, rightsmanager, systemid, pagesize,
        page, sortfield, sorttype, sortdirection, customproperties, accountassignment);
    // and append it to the resultset
    gdResponse.appendXML(xmlfilterAllSecurityObjects);
  }

  public void filterAllSecurityobjectsForApplicationManager(GadgetRequest gdRequest,
      GadgetSession gdSession, GadgetResponse gdResponse) {
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    // get the parameters transferred via the request
    String managerglobaluniqueid = dacsession.personglobaluniqueid();
    String managerrelationtype = gdRequest.getParameter("managerrelationtype");
    String name = gdRequest.getParameter("ftName");
    String description = gdRequest.getParameter("ftDescription");
    String created = gdRequest.getParameter("ftCreated");
    String modified = gdRequest.getParameter("ftModified");
    String type = gdRequest.getParameter("ftType");
    String rightsmanager = gdRequest.getParameter("ftRightsmanager");
    String accountassignment = gdRequest.getParameter("ftAccountassignment");
    String systemid = gdRequest.getParameter("ftSystemid");
    String customproperties = gdRequest.getParameter("ftCustomproperties");

    String usageStr = gdRequest.getParameter("ftUsage");
    Float usage = null;
    if (usageStr.isBlank() == false) {
      try {
        usage = Float.valueOf(usageStr);
      } catch (NumberFormatException e) {
      }
    }

    // get the system-environment for paging and sorting
    int pagesize = 10;
    int page = 1;
    if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
      page = Integer.parseInt(gdRequest.getParameter("page"));
    }
    if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
      pagesize = Integer.parseInt(gdRequest.getParameter("size"));
    }

    String sortfield = gdRequest.getParameter("sortfield"); // the field in which to sort
    // The sort mapping is the same as in filterAllSecurityobjects.
    if (sortfield.equalsIgnoreCase("name")) {
      sortfield = "namelow";
    } else {
      if (sortfield.equalsIgnoreCase("description")) {
      } else {
        if (sortfield.isEmpty()) {
          sortfield = "namelow";
        }
      }
    }
    String sorttype = gdRequest.getParameter("sorttype"); // the type-cast
    String sortdirection = gdRequest.getParameter("sortdirection"); // the sort-direction

    gdRequest.log.info("...managerglobaluniqueid: " + managerglobaluniqueid);
    gdRequest.log.info("...managerrelationtype: " + managerrelationtype);
    gdRequest.log.info("...name: " + name);
    gdRequest.log.info("...description: " + description);
    gdRequest.log.info("...created: " + created);
    gdRequest.log.info("...modified: " + modified);
    gdRequest.log.info("...type: " + type);
    gdRequest.log.info("...usage: " + usage);
    gdRequest.log.info("...systemid: " + systemid);
    gdRequest.log.info("...accountassignment: " + accountassignment);
    gdRequest.log.info("...pagesize: " + pagesize);
    gdRequest.log.info("...page: " + page);
    gdRequest.log.info("...sortfield: " + sortfield);
    gdRequest.log.info("...sorttype: " + sorttype);
    gdRequest.log.info("...sortdirection: " + sortdirection);

    // generate the xml
    XML xmlfilterAllSecurityObjects = dacaction.getAccountsSecurityObjectDataHelper().filterAllSecurityObjects(
        managerglobaluniqueid, managerrelationtype, name.toLowerCase(), description.toLowerCase(),
        created, modified, type, usage, rightsmanager,
        systemid, pagesize, page, sortfield, sorttype, sortdirection, customproperties, accountassignment);
    // and append it to the resultset
    gdResponse.appendXML(xmlfilterAllSecurityObjects);
  }

  public void filterPermissionsForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
      throws DACException {
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    // get the parameters transferred via the request
    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    // The name parameter is lowercased here. Both the filtered count and the detail query receive
    // the lowercase form.
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String systemid = gdRequest.getParameter("systemid");
    // The showall flag is only passed to the detail query. The two count queries ignore it.
    String showall = gdRequest.getParameter("showall");

    gdRequest.log.info("filterPermissionsForAccounts()...globaluniqueid:" + globaluniqueid);
    gdRequest.log.info("filterPermissionsForAccounts()...name:" + namelow);
    gdRequest.log.info("filterPermissionsForAccounts()...systemid:" + systemid);

    // The unfiltered total is fetched first. If it is null, nothing is appended and the response
    // stays empty for this call.
    XML xmlPermissioncount = dacaction.getAccountsSecurityObjectDataHelper().filterPermissionsForAccountsCount(globaluniqueid, systemid);
    if (xmlPermissioncount != null) {
      // generate the xml
      XML xmlPermissioncountFilter = dacaction.getAccountsSecurityObjectDataHelper()
          .filterPermissionsForAccountsCount(globaluniqueid, namelow, systemid);
      XML xmlPermissionDetails = dacaction.getAccountsSecurityObjectDataHelper().filterPermissionsForAccounts(globaluniqueid,
          namelow, systemid, showall);
      // The total count is appended before the filtered count. The first child of each count
      // document is added into the details document, so one XML result carries the rows and both
      // counts.
      xmlPermissionDetails.appendXML(xmlPermissioncount.getFirstChild());
      xmlPermissionDetails.appendXML(xmlPermissioncountFilter.getFirstChild());
      // and append it to the resultset
      gdResponse.appendXML(xmlPermissionDetails);
    }
  }

  // ===============================================================
  // ACCOUNTS FOR A SECURITYOBJECT
  // ===============================================================
  public void filterAccountsForSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession,
      GadgetResponse gdResponse) throws DACException {
    // get the users session-data
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

    // create an action for reading Accounts
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    // get the parameters transferred via the request
    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    // The name is lowercased, as in filterPermissionsForAccounts.
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String systemid = gdRequest.getParameter("systemid");
    String showall = gdRequest.getParameter("showall");

    gdRequest.log.info("filterAccountsForSecurityObjects()...globaluniqueid:" + globaluniqueid);
    gdRequest.log.info("filterAccountsForSecurityObjects()...name:" + namelow);
    gdRequest.log.info("filterAccountsForSecurityObjects()...systemid:" + systemid);

    // The structure matches filterPermissionsForAccounts. A null unfiltered count skips the whole
    // response.
    XML xmlAccountcount = dacaction.getAccountsAccountDataHelper().filterAccountsForSecurityObjectsCount(globaluniqueid, systemid);
    if (xmlAccountcount != null) {
      // generate the xml according to the search text
      XML xmlAccountcountFilter = dacaction.getAccountsAccountDataHelper()
          .filterAccountsForSecurityObjectsCount(globaluniqueid, namelow, systemid);
      XML xmlAccountcountDetails = dacaction.getAccountsAccountDataHelper().filterAccountsForSecurityObjects(globaluniqueid,
          namelow, systemid, showall);
      // The total is appended first, then the filtered count, in the same order as for
      // permissions.
      xmlAccountcountDetails.appendXML(xmlAccountcount.getFirstChild());
      xmlAccountcountDetails.appendXML(xmlAccountcountFilter.getFirstChild());
      // and append it to the resultset
      gdResponse.appendXML(xmlAccountcountDetails);
    }
  }



	public void filterAccountsForPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String accountnamelow = gdRequest.getParameter("accountname").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
		String showall = gdRequest.getParameter("showall");

		// Debug info
		gdRequest.log.info("filterAccountsForPersons()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterAccountsForPersons()...accountnamelow:" + accountnamelow);
		gdRequest.log.info("filterAccountsForPersons()...applicationnamelow:" + applicationnamelow);

		// Get XML for filtered account
		XML xmlAccountcount = dacaction.getAccountsAccountDataHelper().filterAccountsForPersonsCount(globaluniqueid);
		if (xmlAccountcount != null) {
			XML xmlAccountcountFilter = dacaction.getAccountsAccountDataHelper().filterAccountsForPersonsCount(globaluniqueid, accountnamelow, applicationnamelow);
			XML xmlAccountcountDetails = dacaction.getAccountsAccountDataHelper().filterAccountsForPersons(globaluniqueid, accountnamelow, applicationnamelow, showall);
			xmlAccountcountDetails.appendXML(xmlAccountcount.getFirstChild());
			xmlAccountcountDetails.appendXML(xmlAccountcountFilter.getFirstChild());
			gdResponse.appendXML(xmlAccountcountDetails);
		}

	}

	public void filterAccountsForAccountsmanager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String accountnamelow = gdRequest.getParameter("accountname").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
		String showall = gdRequest.getParameter("showall");

		// Debug info
		gdRequest.log.info("filterAccountsForAccountsmanager()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterAccountsForAccountsmanager()...accountnamelow:" + accountnamelow);
		gdRequest.log.info("filterAccountsForAccountsmanager()...applicationnamelow:" + applicationnamelow);

		// Get XML for filtered account
		XML xmlAccountcount = dacaction.getAccountsAccountDataHelper().filterAccountsForAccountsmanagerCount(globaluniqueid);
		if (xmlAccountcount != null) {
			XML xmlAccountcountFilter = dacaction.getAccountsAccountDataHelper().filterAccountsForAccountsmanagerCount(globaluniqueid, accountnamelow, applicationnamelow);
			XML xmlAccountcountDetails = dacaction.getAccountsAccountDataHelper().filterAccountsForAccountsmanager(globaluniqueid, accountnamelow, applicationnamelow, showall);
			xmlAccountcountDetails.appendXML(xmlAccountcount.getFirstChild());
			xmlAccountcountDetails.appendXML(xmlAccountcountFilter.getFirstChild());
			gdResponse.appendXML(xmlAccountcountDetails);
		}

	}

	public void filterPermissionsForRightsmanager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String permissionnamelow = gdRequest.getParameter("permissionname").toLowerCase();
		String applicationnamelow = gdRequest.getParameter("applicationname").toLowerCase();
		String showall = gdRequest.getParameter("showall");

		// Debug info
		gdRequest.log.info("filterPermissionsForRightsmanager()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterPermissionsForRightsmanager()...permissionnamelow:" + permissionnamelow);
		gdRequest.log.info("filterPermissionsForRightsmanager()...applicationnamelow:" + applicationnamelow);

		// Get XML for filtered permissions
		XML xmlPermissioncount = dacaction.getAccountsSecurityObjectDataHelper().filterPermissionsForRightsmanagerCount(globaluniqueid);
		if (xmlPermissioncount != null) {
			XML xmlPermissioncountFilter = dacaction.getAccountsSecurityObjectDataHelper().filterPermissionsForRightsmanagerCount(globaluniqueid, permissionnamelow, applicationnamelow);
			XML xmlPermissioncountDetails = dacaction.getAccountsSecurityObjectDataHelper().filterPermissionsForRightsmanager(globaluniqueid, permissionnamelow, applicationnamelow, showall);
			xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
			xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());
			gdResponse.appendXML(xmlPermissioncountDetails);
		}

	}

	public void filterApplicationsForApplicationsmanager(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String applicationnamelow = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");

		// Debug info
		gdRequest.log.info("filterApplicationsForApplicationsmanager()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterApplicationsForApplicationsmanager()...applicationnamelow:" + applicationnamelow);

		// Get XML
		XML xmlApplicationcount = dacaction.getAccountsApplicationDataHelper().filterApplicationsForApplicationsmanagerCount(globaluniqueid);
		if (xmlApplicationcount != null) {
			XML xmlApplicationcountFilter = dacaction.getAccountsApplicationDataHelper().filterApplicationsForApplicationsmanagerCount(globaluniqueid, applicationnamelow);
			XML xmlApplicationcountDetails = dacaction.getAccountsApplicationDataHelper().filterApplicationsForApplicationsmanager(globaluniqueid, applicationnamelow, showall);
			xmlApplicationcountDetails.appendXML(xmlApplicationcount.getFirstChild());
			xmlApplicationcountDetails.appendXML(xmlApplicationcountFilter.getFirstChild());
			gdResponse.appendXML(xmlApplicationcountDetails);
		}

	}

	public void filterAccountsmanagerForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");

		// Debug info
		gdRequest.log.info("filterAccountsmanagerForAccounts()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterAccountsmanagerForAccounts()...name:" + namelow);

		// Get XML
		XML xmlManagercount = dacaction.getAccountsAccountDataHelper().filterAccountsmanagerForAccountsCount(globaluniqueid);
		if (xmlManagercount != null) {
			XML xmlManagercountFilter = dacaction.getAccountsAccountDataHelper().filterAccountsmanagerForAccountsCount(globaluniqueid, namelow);
			XML xmlManagercountDetails = dacaction.getAccountsAccountDataHelper().filterAccountsmanagerForAccounts(globaluniqueid, namelow, showall);
			xmlManagercountDetails.appendXML(xmlManagercount.getFirstChild());
			xmlManagercountDetails.appendXML(xmlManagercountFilter.getFirstChild());
			gdResponse.appendXML(xmlManagercountDetails);
		}

	}

	public void filterRightsmanagerForSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");

		// Debug info
		gdRequest.log.info("filterRightsmanagerForSecurityObjects()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterRightsmanagerForSecurityObjects()...name:" + namelow);

		// Get XML
		XML xmlManagercount = dacaction.getAccountsSecurityObjectDataHelper().filterRightsmanagerForSecurityObjectsCount(globaluniqueid);
		if (xmlManagercount != null) {
			XML xmlManagercountFilter = dacaction.getAccountsSecurityObjectDataHelper().filterRightsmanagerForSecurityObjectsCount(globaluniqueid, namelow);
			XML xmlManagercountDetails = dacaction.getAccountsSecurityObjectDataHelper().filterRightsmanagerForSecurityObjects(globaluniqueid, namelow, showall);
			xmlManagercountDetails.appendXML(xmlManagercount.getFirstChild());
			xmlManagercountDetails.appendXML(xmlManagercountFilter.getFirstChild());
			gdResponse.appendXML(xmlManagercountDetails);
		}
	}

	public void getAccountsmanagerForSecurityObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Logging
		gdRequest.log.debug("getAccountsmanagerForSecurityObject...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get managers
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		XML xmlAccountsmanager = dacaction.getAccountsAccountDataHelper().getAccountsmanagerForAccount(globaluniqueid);
		gdResponse.appendXML(xmlAccountsmanager);

	}

	public void getRightsmanagerForSecurityObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Logging
		gdRequest.log.debug("getRightsmanagerForSecurityObject...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get managers
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		XML xmlRightsmanager = dacaction.getAccountsSecurityObjectDataHelper().getRightsmanagerForSecurityObject(globaluniqueid);
		gdResponse.appendXML(xmlRightsmanager);

	}

	public void getAccountDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Log
		gdRequest.log.debug("getAccountDetails...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get account details
		XML filtered = null;
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");
		try {
			filtered = dacaction.getAccountsAccountDataHelper().getDetails(globaluniqueid, systemid);
			gdResponse.appendXML(filtered);
			gdResponse.setSuccess();
		} catch (Exception e) {
			gdRequest.log.error("getAccountDetails...error while receiving filtered account data from daccord database", e);
			gdResponse.setError();
		}

	}

	public void getAdditionalAccountProperties(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");

		// Debug info
		gdRequest.log.info("getAdditionalAccountProperties()...globaluniqueid:" + globaluniqueid);

		try {
			// Create property blacklist
			List<String> blacklist = new ArrayList<String>();
			blacklist.add("name");
			blacklist.add("alternativename");
			blacklist.add("alternativeid");
			blacklist.add("surname");
			blacklist.add("surnamelow");
			blacklist.add("givenname");
			blacklist.add("givennamelow");
			blacklist.add("status");
			blacklist.add("type");
			blacklist.add("lastused");
			blacklist.add("created");
			blacklist.add("modified");
			blacklist.add("uniqueid");
			blacklist.add("globaluniqueid");
			blacklist.add("objectid");
			blacklist.add("runtimeid");
			blacklist.add("collectionid");
			blacklist.add("actioninitiatoruniqueid");
			blacklist.add("actioninitiatorobjecttype");
			blacklist.add("actioninitiatoruniqueidpropertyname");

			// Get XML with the remaining account properties
			XML xmlAccountDetails = Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Account", "globaluniqueid", globaluniqueid, blacklist);
			gdResponse.appendXML(xmlAccountDetails);
		} catch (GraphException e) {
			e.printStackTrace();
		}

	}

	public void getRelatedSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Logging
		gdRequest.log.debug("getRelatedSecurityObjects...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get request parameters
		String uniqueid = gdRequest.getParameter("uniqueid", getValidation("uniqueid", true));
		String relationLabels = gdRequest.getParameter("relationlabel", "ALPHANUMERIC_COMMON");

		// Check request parameters
		if (gdRequest.isValidRequest()) {

			XML securityobjects = null;
			try {
				securityobjects = dacaction.getAccountsAccountDataHelper().getRelatedSecurityObjects(uniqueid, new String[] { relationLabels });
				gdResponse.appendXML(securityobjects);
				gdResponse.setSuccess();
			} catch (Exception e) {
				gdRequest.log.error("getRelatedSecurityObjects...error while receiving related security objects from daccord database", e);
				gdResponse.setError();
			}

		} else {

			gdRequest.log.error("getRelatedSecurityObjects...invalid parameters: " + gdRequest.getStatuscode());
			gdResponse.setError(getFieldname(gdRequest.getStatuscode()));

		}

	}

	public void getSecurityObjectDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Log
		gdRequest.log.debug("getSecurityObjectDetails...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get security object details
		XML filtered = null;
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");

		// Debug info
		gdRequest.log.info("...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("...systemid:" + systemid);

		try {
			filtered = dacaction.getAccountsSecurityObjectDataHelper().getDetails(globaluniqueid, systemid);
			gdResponse.appendXML(filtered);
			gdResponse.setSuccess();
		} catch (Exception e) {
			gdRequest.log.error("getSecurityObjectDetails...error while receiving filtered user data from daccord database", e);
			gdResponse.setError();
		}

	}

	public void getAdditionalSecurityObjectProperties(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

		gdRequest.log.info("...[running]");

		// Get request parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");

		// Debug info
		gdRequest.log.info("getAdditionalSecurityObjectProperties()...globaluniqueid:" + globaluniqueid);

		try {
			// Create property blacklist
			List<String> blacklist = new ArrayList<String>();
			blacklist.add("name");
			blacklist.add("namelow");
			blacklist.add("description");
			blacklist.add("descriptionlow");
			blacklist.add("alternativename");
			blacklist.add("created");
			blacklist.add("modified");
			blacklist.add("uniqueid");
			blacklist.add("objectid");
			blacklist.add("runtimeid");
			blacklist.add("collectionid");
			blacklist.add("actioninitiatoruniqueid");
			blacklist.add("actioninitiatorobjecttype");
			blacklist.add("actioninitiatoruniqueidpropertyname");

			// Get XML with the remaining security object properties
			XML xmlSecurityObjectDetails = Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("SecurityObject", "globaluniqueid", globaluniqueid, blacklist);
			gdResponse.appendXML(xmlSecurityObjectDetails);
		} catch (GraphException e) {
			e.printStackTrace();
		}

	}

	public void getRelatedAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Logging
		gdRequest.log.debug("getRelatedAccounts...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get request parameters
		String uniqueid = gdRequest.getParameter("uniqueid", getValidation("uniqueid", true));
		String relationLabels = gdRequest.getParameter("relationlabel", "ALPHANUMERIC_COMMON");

		// Check request parameters
		if (gdRequest.isValidRequest()) {

			XML accounts = null;
			try {
				accounts = dacaction.getAccountsSecurityObjectDataHelper().getRelatedAccounts(uniqueid, new String[] { relationLabels });
				gdResponse.appendXML(accounts);
				gdResponse.setSuccess();
			} catch (Exception e) {
				gdRequest.log.error("getRelatedAccounts...error while receiving related accounts from daccord database", e);
				gdResponse.setError();
			}

		} else {

			gdRequest.log.error("getRelatedAccounts...invalid parameters: " + gdRequest.getStatuscode());
			gdResponse.setError(getFieldname(gdRequest.getStatuscode()));

		}

	}

	public void getAdminQuickfilterCounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Logging
		gdRequest.log.debug("getAdminQuickfilterCounts()...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get account Counts
		XML accountsCount = dacaction.getAccountsAccountDataHelper().getQuickfilterCount();
		gdResponse.appendXML(accountsCount);

		// Get security object Counts
		XML securityObjectsCount = dacaction.getAccountsSecurityObjectDataHelper().getQuickfilterCount();
		gdResponse.appendXML(securityObjectsCount);

		// Get applications
		XML xmlApplications = dacaction.getAccountsApplicationDataHelper().getAllApplications();
		gdResponse.appendXML(xmlApplications);

		// Set successful response
		gdResponse.setSuccess();

	}

	public void getApplicationManagerQuickfilterCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Logging
		gdRequest.log.debug("getApplicationManagerQuickfilterCount()...[running]");

		// Get session parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Set action objects
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		// Get parameter
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		String managerrelationtype = gdRequest.getParameter("managerrelationtype");

		// Debug info
		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("managerrelationtype: " + managerrelationtype);

		// Get account Counts
		XML accountsCount = dacaction.getAccountsAccountDataHelper().getApplicationManagerQuickfilterCount(managerglobaluniqueid, managerrelationtype);
		gdResponse.appendXML(accountsCount);

		// Get security object Counts
		XML securityObjectsCount = dacaction.getAccountsSecurityObjectDataHelper().getApplicationManagerQuickfilterCount(managerglobaluniqueid, managerrelationtype);
		gdResponse.appendXML(securityObjectsCount);

		// Get applications
		XML xmlApplications = dacaction.getAccountsApplicationDataHelper().getAllManagedApplications(managerglobaluniqueid, managerrelationtype);
		gdResponse.appendXML(xmlApplications);

		// Set successful response
		gdResponse.setSuccess();

	}


    public void getPersonsQuickfilterForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACActionAccounts dacaction = new DACActionAccounts( dacsession );

        gdRequest.log.info( "...[running]" );

        gdResponse.appendXML( dacaction.getAccountsAccountDataHelper().getPersonsQuickfilterCount() );
    }


    public void getPersonsManagerQuickfilterForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACActionAccounts dacaction = new DACActionAccounts( dacsession );
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "...[running]" );

        gdResponse.appendXML( dacaction.getAccountsAccountDataHelper().getPersonsManagerQuickfilterForAccounts(managerglobaluniqueid) );
    }


    public void getPersonsBWRolesQuickfilterForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACActionAccounts dacaction = new DACActionAccounts( dacsession );

        gdRequest.log.info( "...[running]" );

        XML xml = DataHelper.getPersonsBWRolesQuickfilterForAccounts( gdRequest.log );
        gdResponse.appendXML( xml );
    }


    public void filterPersonsForAccountsView( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    {
        // Filter
        String surname = gdRequest.getParameter( "ftSurname" );  if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter( "ftGivenname" ); if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
        String type = gdRequest.getParameter( "ftType" );
        String status = gdRequest.getParameter( "ftStatus" );
        String responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
        String accountassignment = gdRequest.getParameter( "ftAccountassignment" );
        String customproperties = gdRequest.getParameter( "ftCustomproperties" );

        // Sorting
        String sortfield = gdRequest.getParameter( "sortfield" );
        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        // Pagination
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page")!=null && !gdRequest.getParameter("page").equals("")) page = Integer.parseInt(gdRequest.getParameter("page"));
        if (gdRequest.getParameter("size")!=null && !gdRequest.getParameter("size").equals("")) pagesize = Integer.parseInt(gdRequest.getParameter("size"));

        // Fall back to default sorting
        if (sortfield==null || sortfield.equals("name") || sortfield.equals("")) sortfield = "surname";
        if (sortdirection==null || sortdirection.equals("")) sortdirection = "ASC";


        gdRequest.log.info( "surname: " + surname );
        gdRequest.log.info( "givenname: " + givenname );
        gdRequest.log.info( "type: " + type );
        gdRequest.log.info( "status: " + status );
        gdRequest.log.info( "responsiblefor: " + responsiblefor );
        gdRequest.log.info( "accountassignment: " + accountassignment );


        XML xml = DataHelper.filterPersonsForAccountsView(gdRequest.log, surname, givenname, type, status, responsiblefor, accountassignment, sortfield, sortdirection, pagesize, page, customproperties );
        gdResponse.appendXML( xml );
    }


    public void filterPersonsForManagerAccountsView( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        // Filter
        String surname = gdRequest.getParameter( "ftSurname" );  if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter( "ftGivenname" ); if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
        String type = gdRequest.getParameter( "ftType" );
        String status = gdRequest.getParameter( "ftStatus" );
        String responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
        String accountassignment = gdRequest.getParameter( "ftAccountassignment" );
        String customproperties = gdRequest.getParameter( "ftCustomproperties" );

        // Sorting
        String sortfield = gdRequest.getParameter( "sortfield" );
        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        // Pagination
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page")!=null && !gdRequest.getParameter("page").equals("")) page = Integer.parseInt(gdRequest.getParameter("page"));
        if (gdRequest.getParameter("size")!=null && !gdRequest.getParameter("size").equals("")) pagesize = Integer.parseInt(gdRequest.getParameter("size"));

        // Fall back to default sorting
        if (sortfield==null || sortfield.equals("name") || sortfield.equals("")) sortfield = "surname";
        if (sortdirection==null || sortdirection.equals("")) sortdirection = "ASC";


        gdRequest.log.info( "managerglobaluniqueid: " + managerglobaluniqueid );
        gdRequest.log.info( "surname: " + surname );
        gdRequest.log.info( "givenname: " + givenname );
        gdRequest.log.info( "type: " + type );
        gdRequest.log.info( "status: " + status );
        gdRequest.log.info( "responsiblefor: " + responsiblefor );
        gdRequest.log.info( "accountassignment: " + accountassignment );


        XML xml = DataHelper.filterPersonsForManagerAccountsView(gdRequest.log, managerglobaluniqueid, surname, givenname, type, status, responsiblefor, accountassignment, sortfield, sortdirection, pagesize, page, customproperties );
        gdResponse.appendXML( xml );
    }


    public void filterPersonsForRolesView( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    {
        // Filter
        String surname = gdRequest.getParameter( "ftSurname" );  if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter( "ftGivenname" ); if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
        String type = gdRequest.getParameter( "ftType" );
        String status = gdRequest.getParameter( "ftStatus" );
        String responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
        String customproperties = gdRequest.getParameter( "ftCustomproperties" );

        // Sorting
        String sortfield = gdRequest.getParameter( "sortfield" );
        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        // Pagination
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page")!=null && !gdRequest.getParameter("page").equals("")) page = Integer.parseInt(gdRequest.getParameter("page"));
        if (gdRequest.getParameter("size")!=null && !gdRequest.getParameter("size").equals("")) pagesize = Integer.parseInt(gdRequest.getParameter("size"));

        // Fall back to default sorting
        if (sortfield==null || sortfield.equals("name") || sortfield.equals("")) sortfield = "surname";
        if (sortdirection==null || sortdirection.equals("")) sortdirection = "ASC";


        gdRequest.log.info( "surname: " + surname );
        gdRequest.log.info( "givenname: " + givenname );
        gdRequest.log.info( "type: " + type );
        gdRequest.log.info( "status: " + status );
        gdRequest.log.info( "responsiblefor: " + responsiblefor );


        XML xml = DataHelper.filterPersonsForRolesView(gdRequest.log, surname, givenname, type, status, responsiblefor, sortfield, sortdirection, pagesize, page, customproperties );
        gdResponse.appendXML( xml );
    }


    public void getAssignedFirstLevelRolesForPersonTooltip(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );

        gdRequest.log.info( "globaluniqueid: " + globaluniqueid );

        XML xml = DataHelper.getAssignedFirstLevelRolesForPersonTooltip( gdRequest.log, globaluniqueid );
        gdResponse.appendXML( xml );
    }


    public void getExcessiveRightsForPersonTooltip(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );

        gdRequest.log.info( "globaluniqueid: " + globaluniqueid );

        XML xml = DataHelper.getExcessiveRightsForPersonTooltip( gdRequest.log, globaluniqueid );
        gdResponse.appendXML(xml);
    }


    public void getMissingRightsForPersonTooltip(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );

        gdRequest.log.info( "globaluniqueid: " + globaluniqueid );

        XML xml = DataHelper.getMissingRightsForPersonTooltip( gdRequest.log, globaluniqueid );
        gdResponse.appendXML(xml);
    }





    
    public void getPoliciesSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACAction dacaction = new DACAction( dacsession );
        String policypackage = gdRequest.getParameter("policypackage");
        String policycategory = gdRequest.getParameter("policycategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "...[running]" );
        gdRequest.log.info( "policypackage: " + policypackage );
        gdRequest.log.info( "policycategory: " + policycategory );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );


        XML xmlPoliciesSummary = dacaction.getPoliciesSummary(targetobjectid, policypackage, policycategory);
        gdResponse.appendXML( xmlPoliciesSummary );
    }


    public void getPoliciesOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACAction dacaction = new DACAction( dacsession );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String riskfilter = gdRequest.getParameter("riskfilter");
        String policypackage = gdRequest.getParameter("policypackage");
        String policycategory = gdRequest.getParameter("policycategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "riskfilter: " + riskfilter );
        gdRequest.log.info( "policypackage: " + policypackage );
        gdRequest.log.info( "policycategory: " + policycategory );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );

        XML xmlPoliciesOverview = dacaction.getPoliciesOverview(targetobjectid, policypackage, policycategory, riskfilter, language );
        gdResponse.appendXML( xmlPoliciesOverview );
    }


    public void getPolicyDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "policyid: " + policyid );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( targetobjectid, dacsession, policyid, language );
            thispolicy.run();
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }

        gdResponse.appendXML( thispolicy.getSummaryXML() );
    }


    public void getPolicyFirstData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "policyid: " + policyid );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( targetobjectid, dacsession, policyid, language );

            XML xmlPolicyFirstData = thispolicy.getFirstDataXML();
            gdRequest.log.debug( "...: " + xmlPolicyFirstData.toFormatedString() );
            gdResponse.appendXML(xmlPolicyFirstData);

            String xslPolicyFirstData =  thispolicy.getFirstDataXSL();
            gdRequest.log.debug( "...: " + xslPolicyFirstData );
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                gdResponse.setStylestring(xslPolicyFirstData);
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicySecondData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String objectid = gdRequest.getParameter("objectid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( dacsession, policyid, language );

            XML xmlPolicySecondData = thispolicy.getSecondDataXML( objectid );
            gdRequest.log.debug( "...: " + xmlPolicySecondData.toFormatedString() );
            gdResponse.appendXML(xmlPolicySecondData);

            String xslPolicySecondData =  thispolicy.getSecondDataXSL();
            gdRequest.log.debug( "...: " + xslPolicySecondData );
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                gdResponse.setStylestring(xslPolicySecondData);
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicyThirdData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String objectid = gdRequest.getParameter("objectid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( dacsession, policyid, language );

            XML xmlPolicyThirdData = thispolicy.getThirdDataXML( objectid );
            gdRequest.log.debug( "...: " + xmlPolicyThirdData.toFormatedString() );
            gdResponse.appendXML(xmlPolicyThirdData);

            String xslPolicyThirdData =  thispolicy.getThirdDataXSL();
            gdRequest.log.debug( "...: " + xslPolicyThirdData );
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                gdResponse.setStylestring(xslPolicyThirdData);
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicyNote(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
       throws DACException
    {
       DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

       gdRequest.log.info( "...[running]" );

       String language = gdSession.getLanguage();
       String policyid = gdRequest.getParameter("policyid");
       String qualitylevel = gdRequest.getParameter("qualitylevel");

       DACPolicy thispolicy = null;
       try
       {
           thispolicy = new DACPolicy( dacsession, policyid, language );

           String xslNote =  thispolicy.getNoteXSL();
           gdRequest.log.debug( "...: " + xslNote );
           if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
           {
               gdResponse.setStylestring(xslNote);
           }
       }
       catch (DACSessionException e)
       {  e.printStackTrace();  }
    }


    public void getPolicyHistoryData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String duration = gdRequest.getParameter("duration");
        String targetobjectid = dacsession.personglobaluniqueid();

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy(dacsession, policyid, language );
            gdResponse.appendXML( thispolicy.xml() );

            XML xmlHistoryData = thispolicy.getHistoryDataXML( duration, targetobjectid );
            gdRequest.log.debug( "...: " + xmlHistoryData.toFormatedString() );
            gdResponse.appendXML(xmlHistoryData);

            String xslHistory =  thispolicy.getHistoryXSL();
            gdRequest.log.debug( "...xslHistory: " + xslHistory);
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicyPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( dacsession, policyid, language );

            XML xmlPrintData = thispolicy.getPrintDataXML();

            XML xmlData = new XML( "data" );
            xmlData.appendXML( thispolicy.getSummaryXML() );
            xmlData.appendXML( xmlPrintData );

            ExportDocument.DocumentType documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
            ExportDocument exportDocument = null;

            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                String xslPrint =  thispolicy.getPrintXSL();
                gdRequest.log.debug( "...xslPrint: " + xslPrint );
                exportDocument = new ExportDocument( language, documenttype, xslPrint );

                gdResponse.setStylestring( xslPrint );

            }
            else
            {
                String stylefile = "policy_" + policyid + "_print.xsl";
                if (!new File(stylefile).getName().equals(stylefile))
                {
                    gdRequest.log.info( "...invalid policyid: " + policyid );
                    return;
                }
                exportDocument =
                    new ExportDocument( language, stylefile , documenttype );
            }


            byte[] data = Accounts.exportengine.render( exportDocument, xmlData);

            gdResponse.setType("ATTACHMENT");
            gdResponse.setFile("policy_" + thispolicy.getName() + ".pdf", data);
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
        catch (ExportException e)
        {  e.printStackTrace();  }
    }

  /*
 * Gadget page whose public methods each handle one request. They read the DAC session stored under
 * "dacsession" and write XML, a stylesheet or a rendered file into the response.
 */


    /**
     * Accepts the name only if it has no '/', '\\', NUL or ':'. A style file name built from
     * request values then stays a single file name and cannot point into another directory or
     * drive. For example, "policy_7_export_pdf.xsl" passes and "policy_../x_export_pdf.xsl" is
     * rejected.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0 && name.indexOf(':') < 0;
    }

    /**
     * Runs the policy named by "policyid" for the logged-in person and sends the result as a PDF
     * or CSV attachment. Any exporttype other than "pdf" (ignoring case) is treated as CSV.
     */
    public void getPolicyExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        gdRequest.log.info("...[running]");

        String language = gdSession.getLanguage();

        // get request parameter
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String exporttype = gdRequest.getParameter("exporttype");

        // get session parameter for actual user
        String targetobjectid = dacsession.personglobaluniqueid();

        // Declared outside the try so it is in scope for the file name after rendering.
        DACPolicy thispolicy = null;

        try {

            // run the policy
            thispolicy = new DACPolicy(targetobjectid, dacsession, policyid, language);
            // run() must come before any getter below, which reads the computed policy result.
            thispolicy.run();

            XML xmlData = new XML("data");

            // The summary is appended first, so the stylesheet sees it ahead of the export rows
            // under the "data" root.
            xmlData.appendXML( thispolicy.getSummaryXML() );

            ExportDocument.DocumentType documenttype = null;


            if ( exporttype.equalsIgnoreCase("pdf")) {
                // get dynamically created xml data for export of a pdf
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
                XML xmlExportData = thispolicy.getExportpdfDataXML();
                xmlData.appendXML( xmlExportData );
            } else {
                // get dynamically created xml data for export of a csv
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
                XML xmlExportData = thispolicy.getExportpdfDataXML();
                xmlData.appendXML( xmlExportData );
            }

            ExportDocument exportDocument = null;

            // With a null or "development" qualitylevel, the stylesheet is a file named after
            // policyid and exporttype. With any other value, the XSL text comes from the policy
            // itself.
            if ( qualitylevel != null) {
                if ( !qualitylevel.equalsIgnoreCase("development") ) {
                    // get dynamically created style data for export to pdf or csv
                    String xslExport = "";

                    if ( exporttype.equalsIgnoreCase("pdf")) {
                        xslExport = thispolicy.getExportpdfXSL();
                    } else {
                        xslExport = thispolicy.getExportcsvXSL();
                    }

                    exportDocument = new ExportDocument(language, documenttype, xslExport);
                } else {
                    // Both parts come from the request, so the name must pass isPlainFileName
                    // before use. For example, policyid "7" and exporttype "pdf" give
                    // "policy_7_export_pdf.xsl".
                    String stylefile = "policy_" + policyid + "_export_" + exporttype + ".xsl";
                    if ( !isPlainFileName(stylefile) ) {
                        gdRequest.log.error("getPolicyExportData()...[ERROR]: invalid style file name");
                        gdResponse.setError();
                        // Returns with only the error flag set, so no attachment is sent.
                        return;
                    }
                    exportDocument = new ExportDocument(language, stylefile, documenttype);
                }
            } else {
                // Same file-based stylesheet path as the "development" case, including the file
                // name check.
                String stylefile = "policy_" + policyid + "_export_" + exporttype + ".xsl";
                if ( !isPlainFileName(stylefile) ) {
                    gdRequest.log.error("getPolicyExportData()...[ERROR]: invalid style file name");
                    gdResponse.setError();
                    return;
                }
                exportDocument = new ExportDocument(language, stylefile, documenttype);
            }

            // render the document
            byte[] data = Accounts.exportengine.render(exportDocument, xmlData);

            gdResponse.setType("ATTACHMENT");
            // Spaces become underscores in the download name. For example, policy name "Q1 Review"
            // with "pdf" gives "policy_Q1_Review.pdf".
            String filename = "policy_" + thispolicy.getName()+ "." + exporttype;
            filename = filename.replace(" ", "_");
            gdRequest.log.debug("getPolicyPrintData()...filename: " + filename);

            gdResponse.setFile(filename, data);

        } catch (DACSessionException e) {

            e.printStackTrace();
        } catch (ExportException e) {

            e.printStackTrace();
        }

    }

    /**
     * Runs the report named by "reportid" with the filter fields from the request and sends the
     * rows as a PDF or CSV attachment. Style selection follows the same rules as
     * getPolicyExportData.
     */
    public void getReportsExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        gdRequest.log.info("...[running]");

        String language = gdSession.getLanguage();

        // get request parameter
        String reportid = gdRequest.getParameter("reportid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String exporttype = gdRequest.getParameter("exporttype");

        //get session parameter for actual user
        String responsibleglobaluniqueid = dacsession.personglobaluniqueid();

        //get filter parameter
        String name = gdRequest.getParameter("ftName");
        // Name, surname, given name and description are lowercased so they match lowercase stored
        // values. The other filters are passed as sent.
        if ( name != null) { name = name.toLowerCase(); }

        String surname = gdRequest.getParameter("ftSurname");
        if ( surname != null) { surname = surname.toLowerCase(); }

        String givenname = gdRequest.getParameter("ftGivenname");
        if ( givenname != null) { givenname = givenname.toLowerCase(); }

        String status = gdRequest.getParameter("ftStatus");
        String type = gdRequest.getParameter("ftType");
        String systemid = gdRequest.getParameter("ftSystemid");
        String lastused = gdRequest.getParameter("ftLastused");
        String accountsmanager = gdRequest.getParameter("ftAccountsmanager");
        String matching = gdRequest.getParameter("ftMatching");
        String description = gdRequest.getParameter("ftDescription");
        if ( description != null) { description = description.toLowerCase(); }
        String created = gdRequest.getParameter("ftCreated");
        String modified = gdRequest.getParameter("ftModified");
        String permissionmanager = gdRequest.getParameter("ftRightsmanager");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        String usageStr = gdRequest.getParameter("ftUsage");

        QueryParameters queryParameters = new QueryParameters();

        // The "responsible" entry limits the report to objects of the logged-in person. The
        // "filter" entries may be null when a field is not in the request.
        queryParameters.addParameter("globaluniqueid", responsibleglobaluniqueid, "responsible");
        queryParameters.addParameter("surname", surname, "filter");
        queryParameters.addParameter("givenname", givenname, "filter");
        queryParameters.addParameter("status", status, "filter");
        queryParameters.addParameter("name", name, "filter");
        queryParameters.addParameter("type", type, "filter");
        queryParameters.addParameter("systemid", systemid, "filter");
        queryParameters.addParameter("lastused", lastused, "filter");
        queryParameters.addParameter("accountsmanager", accountsmanager, "filter");
        queryParameters.addParameter("matching", matching, "filter");
        queryParameters.addParameter("description", description, "filter");
        queryParameters.addParameter("created", created, "filter");
        queryParameters.addParameter("modified", modified, "filter");
        queryParameters.addParameter("permissionmanager", permissionmanager, "filter");
        queryParameters.addParameter("customproperties", customproperties, "filter");
        queryParameters.addParameter("usage", usageStr, "filter");

        DACReport thisreport = null;

        try {
            // run the report
            thisreport = new DACReport(dacsession, reportid, language);
            thisreport.run();

            XML xmlData = new XML("data");

            ExportDocument.DocumentType documenttype = null;

            if ( exporttype.equalsIgnoreCase("pdf")) {
                // get dynamically created xml data for export of a pdf
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
                XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
                xmlData.appendXML( xmlExportData );
            } else {
                // get dynamically created xml data for export of a csv
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
                XML xmlExportData = thisreport.getExportpdfDataXML(queryParameters);
                xmlData.appendXML( xmlExportData );
            }

            ExportDocument exportDocument = null;

            // A null or "development" qualitylevel selects a stylesheet file. Any other value uses
            // the XSL text supplied by the report.
            if ( qualitylevel != null) {
                if ( !qualitylevel.equalsIgnoreCase("development") ) {
                    // get dynamically created style data for export to pdf or csv
                    String xslExport = "";

                    if ( exporttype.equalsIgnoreCase("pdf")) {
                        xslExport = thisreport.getExportpdfXSL();
                    } else {
                        xslExport = thisreport.getExportcsvXSL();
                    }

                    exportDocument = new ExportDocument(language, documenttype, xslExport);
                } else {
                    // The name is built from reportid and exporttype out of the request, so it is
                    // checked before it reaches ExportDocument.
                    String stylefile = "report_" + reportid + "_export_" + exporttype + ".xsl";
                    if ( !isPlainFileName(stylefile) ) {
                        gdRequest.log.error("getReportsExportData()...[ERROR]: invalid style file name");
                        gdResponse.setError();
                        return;
                    }
                    exportDocument = new ExportDocument(language, stylefile, documenttype);
                }
            } else {
                String stylefile = "report_" + reportid + "_export_" + exporttype + ".xsl";
                if ( !isPlainFileName(stylefile) ) {
                    gdRequest.log.error("getReportsExportData()...[ERROR]: invalid style file name");
                    gdResponse.setError();
                    return;
                }
                exportDocument = new ExportDocument(language, stylefile, documenttype);
            }

            // render the document
            byte[] data = Accounts.exportengine.render(exportDocument, xmlData);

            gdResponse.setType("ATTACHMENT");
            // Spaces in the report name become underscores. For example, "Open Accounts" gives
            // "report_Open_Accounts.csv".
            String filename = "report_" + thisreport.getName()+ "." + exporttype;
            filename = filename.replace(" ", "_");
            gdRequest.log.debug("getReportsExportData()...filename: " + filename);

            gdResponse.setFile(filename, data);

        } catch (DACSessionException e) {

            e.printStackTrace();
        } catch (ExportException e) {

            e.printStackTrace();
        }

    }

    /**
     * Returns the report rows as XML together with the report's print XSL, so the response is
     * styled for printing rather than rendered into a file here.
     */
    public void getReportsPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        gdRequest.log.info("...[running]");

        String language = gdSession.getLanguage();

        // get request parameter
        String reportid = gdRequest.getParameter("reportid");
        gdRequest.getParameter("mode");

        //get session parameter for actual user
        String responsibleglobaluniqueid = dacsession.personglobaluniqueid();

        //get filter parameter
        String name = gdRequest.getParameter("ftName");
        if ( name != null) { name = name.toLowerCase(); }

        String surname = gdRequest.getParameter("ftSurname");
        if ( surname != null) { surname = surname.toLowerCase(); }

        String givenname = gdRequest.getParameter("ftGivenname");
        if ( givenname != null) { givenname = givenname.toLowerCase(); }

        String status = gdRequest.getParameter("ftStatus");
        String type = gdRequest.getParameter("ftType");
        String systemid = gdRequest.getParameter("ftSystemid");
        String lastused = gdRequest.getParameter("ftLastused");
        String accountsmanager = gdRequest.getParameter("ftAccountsmanager");
        String matching = gdRequest.getParameter("ftMatching");
        String description = gdRequest.getParameter("ftDescription");
        if ( description != null) { description = description.toLowerCase(); }
        String created = gdRequest.getParameter("ftCreated");
        String modified = gdRequest.getParameter("ftModified");
        String permissionmanager = gdRequest.getParameter("ftRightsmanager");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        String usageStr = gdRequest.getParameter("ftUsage");

        QueryParameters queryParameters = new QueryParameters();

        // These are the same query parameters as the report export, so print and export show the
        // same filtered rows.
        queryParameters.addParameter("globaluniqueid", responsibleglobaluniqueid, "responsible");
        queryParameters.addParameter("surname", surname, "filter");
        queryParameters.addParameter("givenname", givenname, "filter");
        queryParameters.addParameter("status", status, "filter");
        queryParameters.addParameter("name", name, "filter");
        queryParameters.addParameter("type", type, "filter");
        queryParameters.addParameter("systemid", systemid, "filter");
        queryParameters.addParameter("lastused", lastused, "filter");
        queryParameters.addParameter("accountsmanager", accountsmanager, "filter");
        queryParameters.addParameter("matching", matching, "filter");
        queryParameters.addParameter("description", description, "filter");
        queryParameters.addParameter("created", created, "filter");
        queryParameters.addParameter("modified", modified, "filter");
        queryParameters.addParameter("permissionmanager", permissionmanager, "filter");
        queryParameters.addParameter("customproperties", customproperties, "filter");
        queryParameters.addParameter("usage", usageStr, "filter");

        DACReport thisreport;

        try {
            // run the report
            thisreport = new DACReport(dacsession, reportid, language);
            thisreport.run();

            XML xmlData = new XML("data");

            // get dynamically created xml data for print
            XML xmlPrintData = thisreport.getExportpdfDataXML(queryParameters);
            xmlData.appendXML( xmlPrintData );

            // get dynamically created style data for print
            String xslPrint = thisreport.getPrintXSL();
            gdRequest.log.debug("...xslPrint: " + xslPrint);

            // append data xml and style to response construction line
            gdResponse.appendXML(xmlData);
            gdResponse.setStylestring(xslPrint);

        } catch (DACSessionException e) {

            e.printStackTrace();
        }

    }

    public void getEveryPersonCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);
        
        gdRequest.log.info("...[running]");

        try {

            gdResponse.appendXML(dacaction.getEveryPersonCount());

        } catch (DACException e) {
            gdRequest.log.error("...[ERROR]: ", e);

            gdResponse.setError();
        }


    }

    /**
     * A DACException is not caught here, unlike getEveryPersonCount.
     */
    public void getEveryAssignedPersonCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);

        gdRequest.log.info("...[running]");

        String managerid = gdRequest.getParameter("managerid");

        gdResponse.appendXML(dacaction.getEveryAssignedPersonCount(managerid));

    }

    /**
     * Returns one page of persons matching the filters. The total node count is computed on page 1
     * and reused for later pages from the session.
     */
    public void filterAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);

        gdRequest.log.info("...[running]");

        // Parameter from Request
        String surname = gdRequest.getParameter("ftSurname");
        String givenname = gdRequest.getParameter("ftGivenname");
        String company = gdRequest.getParameter("ftCompany");
        String department = gdRequest.getParameter("ftDepartment");
        String location = gdRequest.getParameter("ftLocation");
        String usertype = gdRequest.getParameter("ftUserType");
        String status = gdRequest.getParameter("ftStatus");
        String workforceid = gdRequest.getParameter("ftWorkforceid");
        String manager = gdRequest.getParameter("ftResponsible");
        String costcenter = gdRequest.getParameter("ftCostcenter");
        String jobtitle = gdRequest.getParameter("ftJobtitle");
        String leavedate = gdRequest.getParameter("ftLeavedate");
        String validation = gdRequest.getParameter("ftValidation");

        String pagesize = gdRequest.getParameter("size");
        String page = gdRequest.getParameter("page");

        String sortfield = gdRequest.getParameter( "sortfield" );
        // The sort field is mapped to the lowercase properties, so "surname" and "givenname" sort
        // without regard to case.
        if ( sortfield.equalsIgnoreCase( "surname" )) { sortfield = "surnamelow"; }
        else if ( sortfield.equalsIgnoreCase( "givenname" )) { sortfield = "givennamelow"; }

        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        ParameterBox box = new ParameterBox();

        // in case of the first call the nodecount has to be cached first

        if ( page != null && !page.isBlank() && Integer.parseInt(page) > 1 ) {

            gdRequest.log.debug("...request to page "+page+", get cached nodecount from session.");

            // The session key is the response style, which is the same key used when saving at
            // page 1. A count saved for a different style is never found.
            String nodecount = (String) gdSession.getParameterFromSession(gdResponse.getStyle());
            gdRequest.log.debug("...cached nodecount: "+nodecount);
            box.pageAndSort( pagesize, page, nodecount, sortdirection, sortfield, sorttype);
        }
        else {

            gdRequest.log.debug("...request to page "+page+" do not use cached nodecount.");

            box.pageAndSort( pagesize, page, sortdirection, sortfield, sorttype);
        }

        // Call DAC Action to Get a List of all Person

        box.addParameter("Person","surnamelow", surname.toLowerCase(), SearchDetail.STARTS_WITH);
        box.addParameter("Person","givennamelow", givenname.toLowerCase(),SearchDetail.STARTS_WITH);
        box.addParameter("Person","companylow", company.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","departmentlow", department.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","locationlow", location.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","type", usertype, SearchDetail.EQUAL);
        box.addParameter("Person","status",status, SearchDetail.EQUAL);
        box.addParameter("Person","workforceid",workforceid, SearchDetail.STARTS_WITH);
        box.addParameter("Manager","manager",manager, SearchDetail.CONTAIN);
        box.addParameter("Person","costcenter",costcenter, SearchDetail.CONTAIN);
        box.addParameter("Person","jobtitle",jobtitle, SearchDetail.CONTAIN);
        box.addParameter("Person","leavedate",leavedate, SearchDetail.CONTAIN);
        box.addParameter("Person","validation",validation, SearchDetail.CONTAIN);

        XML xmlPersonCount;

        try {

            xmlPersonCount = dacaction.getDACPersonDataHelper().filterAllPersons(box);

            // Only the exact string "1" stores the count. For example, "01" passes the numeric
            // check above as page 1 but saves nothing here.
            if ( page.equals("1")) {

                // The count is read from //page/count of the result and kept as text, which is the
                // form pageAndSort expects for later pages.
                String nodeCount = xmlPersonCount.findNode("//page/count").getText();

                gdRequest.log.debug("filterAllPersons()...save nodecount "+nodeCount+" to "
                        + "session with id: "+gdResponse.getStyle());

                gdSession.saveParameterInSession(gdResponse.getStyle(),nodeCount);
            }

            gdResponse.appendXML(xmlPersonCount);

        } catch (DACException e) {
            gdRequest.log.error("filterAllPersons()...[ERROR]: ", e);

            gdResponse.setError();
        }

    }

    /**
     * Exports every person matching the filters, with no paging, sorted by surname in ascending
     * order as strings. The output is PDF, CSV, or HTML for any other exporttype.
     */
    public void exportAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction dacaction = new DACAction(dacsession);

        gdRequest.log.info("exportAllPersons()...[running]");

        // Parameter from Request

        String exporttype = gdRequest.getParameter("exporttype");
        gdRequest.log.info("exportAllPersons()...exporttype:" + exporttype);

        String orientation = gdRequest.getParameter("orientation");
        gdRequest.log.info("exportAllPersons()...orientation:" + orientation);

        // Request Filter Parameter
        String surname = gdRequest.getParameter("ftSurname");
        String givenname = gdRequest.getParameter("ftGivenname");
        String company = gdRequest.getParameter("ftCompany");
        String department = gdRequest.getParameter("ftDepartment");
        String location = gdRequest.getParameter("ftLocation");
        String usertype = gdRequest.getParameter("ftUserType");
        String status = gdRequest.getParameter("ftStatus");
        String workforceid = gdRequest.getParameter("ftWorkforceid");
        String manager = gdRequest.getParameter("ftResponsible");
        String costcenter = gdRequest.getParameter("ftCostcenter");
        String jobtitle = gdRequest.getParameter("ftJobtitle");
        String leavedate = gdRequest.getParameter("ftLeavedate");
        String validation = gdRequest.getParameter("ftValidation");

        ParameterBox box = new ParameterBox();
        box.setSortBy("surname");
        box.setSortDirection( OrderBy.ASC );
        box.setSortType("string");

        // Call DAC Action to Get a List of all Person

        box.addParameter("Person","surnamelow", surname.toLowerCase(), SearchDetail.STARTS_WITH);
        box.addParameter("Person","givennamelow", givenname.toLowerCase(),SearchDetail.STARTS_WITH);
        box.addParameter("Person","companylow", company.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","departmentlow", department.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","locationlow", location.toLowerCase(), SearchDetail.CONTAIN);
        box.addParameter("Person","type", usertype, SearchDetail.EQUAL);
        box.addParameter("Person","status",status, SearchDetail.EQUAL);
        box.addParameter("Person","workforceid",workforceid, SearchDetail.STARTS_WITH);
        box.addParameter("Manager","manager",manager, SearchDetail.CONTAIN);
        box.addParameter("Person","costcenter",costcenter, SearchDetail.CONTAIN);
        box.addParameter("Person","jobtitle",jobtitle, SearchDetail.CONTAIN);
        box.addParameter("Person","leavedate",leavedate, SearchDetail.CONTAIN);
        box.addParameter("Person","validation",validation, SearchDetail.CONTAIN);

        XML xmlPersonCount;

        XML xmlData;

        try {

            xmlPersonCount = dacaction.getDACPersonDataHelper().filterAllPersons(box);

            // Create xmlData

            xmlData = new XML("data");

            xmlData.appendXML(xmlPersonCount);

            ExportDocument.DocumentType documenttype = null;

            String stylefile = "";
            // UTF-8 applies to PDF and HTML. Only CSV switches to Windows-1252.
            String encoding = "UTF-8";

            if ( exporttype.equalsIgnoreCase("pdf")) {

                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;

                // This is reached only for "pdf", and orientation is then dereferenced, so the
                // request must send it. "landscape" (ignoring case) selects the wide layout.
                if ( orientation.equalsIgnoreCase("landscape")) {
                    stylefile = "persons_list_pdf_landscape.xsl";
                } else {
                    stylefile = "persons_list_pdf.xsl";
                }

            } else if ( exporttype.equalsIgnoreCase("csv")) {

                stylefile = "persons_list_csv.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;

                // The CSV is rendered in Windows-1252, and the response sets the same charset
                // below. Both must be changed together.
                encoding = "Windows-1252";

            } else {
                stylefile = "persons_list_html.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
            }

            ExportDocument exportDocument;

            exportDocument = new ExportDocument(gdSession.getLanguage(),
                    stylefile,
                    documenttype);

            // This must be set before render so the bytes are produced in the chosen charset.
            exportDocument.setEncoding(encoding);

            // render the document
            byte[] data = Accounts.exportengine.render(exportDocument, xmlData);

            if ( exporttype.equalsIgnoreCase("pdf")) {

                gdResponse.setType("ATTACHMENT");
                gdResponse.setFile("person_list.pdf", data);

            }
            else if ( exporttype.equalsIgnoreCase("csv")) {

                gdResponse.setEncoding("Windows-1252");
                gdResponse.setType("ATTACHMENT");
                gdResponse.setFile("person_list.csv", data);

            }
            else {

                // HTML is sent as "FILE" rather than "ATTACHMENT", unlike PDF and CSV.
                gdResponse.setType("FILE");
                gdResponse.setFile("person_list.html", data);
            }

        } catch (DACException | ExportException e) {
            // The log text names filterAllPersons although this method is exportAllPersons.
            gdRequest.log.error("filterAllPersons()...[ERROR]: ", e);

            gdResponse.setError();
        }

    }


    /**
     * <b>filterAssignedPersons</b> searches for persons which are connected via identity relation to a SecurityObject
     */
	public void filterAssignedPersons( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    // This branch runs only when ftResponsible is sent and is empty. When the parameter is
	    // missing or carries a value, the method only logs and appends nothing to the response.
	    if ( gdRequest.getParameter("ftResponsible") != null && StringUtils.isEmpty(gdRequest.getParameter("ftResponsible")) )
	    {
	        // Identity
	        String surname      = gdRequest.getParameter( "ftSurname" );
	        String givenname    = gdRequest.getParameter( "ftGivenname" );
	        String company      = gdRequest.getParameter( "ftCompany" );
	        String department   = gdRequest.getParameter( "ftDepartment" );
	        String location     = gdRequest.getParameter( "ftLocation" );
	        String usertype     = gdRequest.getParameter( "ftUserType" );
	        String status       = gdRequest.getParameter( "ftStatus" );
	        String workforceid    = gdRequest.getParameter( "ftWorkforceid" );
	        // Manager
	        String manager      = gdRequest.getParameter( "ftResponsible" );
	        // Person
	        String costcenter   = gdRequest.getParameter( "ftCostcenter" );
	        String jobtitle     = gdRequest.getParameter( "ftJobtitle" );
	        String leavedate    = gdRequest.getParameter( "ftLeavedate" );
	        String validation   = gdRequest.getParameter( "ftValidation" );
	        // Paging
	        String pagesize     = gdRequest.getParameter( "size" );
	        String page         = gdRequest.getParameter( "page" );
	        // Sort
	        String sortfield     = gdRequest.getParameter( "sortfield" );
	        String sorttype     = gdRequest.getParameter( "sorttype" );
	        String sortdirection = gdRequest.getParameter( "sortdirection" );

	        ParameterBox box = new ParameterBox();
	        // Integer.parseInt throws NumberFormatException on a non-numeric page, and that
	        // exception is not caught here. Padded input such as "01" parses to 1, so it takes the
	        // uncached branch. It also fails the "1".equals check below, so no count is saved for
	        // it.
	        if ( page != null && !page.isBlank() && Integer.parseInt( page ) > 1)
	        {
	        	gdRequest.log.debug( "...request to page "+page+", get cached nodecount from session." );
	        	// The cached count is keyed by the response style, so every table sharing a style
	        	// shares one count. It holds whatever the last page-1 request saved. If no page-1
	        	// request came first in this session, the value may be null.
	        	String nodecount = (String) gdSession.getParameterFromSession( gdResponse.getStyle() );
	        	gdRequest.log.debug( "...cached nodecount: "+nodecount );
	        	// This overload passes the cached count, so pages after the first reuse the total
	        	// from page 1. This holds the paginator steady while the user pages through.
	        	box.pageAndSort( pagesize, page, nodecount, sortdirection, sortfield, sorttype );
	        }
	        else
	        {
	        	gdRequest.log.debug( "...request to page "+page+" do not use cached nodecount." );
	        	// A missing, blank or page-1 request uses the overload without a count, so the
	        	// total is computed from the query result.
	        	box.pageAndSort( pagesize, page, sortdirection, sortfield, sorttype );
	        }

	        // definition of parameterbox to receive filters for data selection
	        // Identity filter
	        box.addParameter( "Person","surname",surname,SearchDetail.STARTS_WITH );
	        box.addParameter( "Person","givenname",givenname,SearchDetail.STARTS_WITH );
	        box.addParameter( "Person","company",company,SearchDetail.CONTAIN );
	        box.addParameter( "Person","department",department,SearchDetail.CONTAIN );
	        box.addParameter( "Person","location",location, SearchDetail.CONTAIN );
	        box.addParameter( "Person","type",usertype, SearchDetail.EQUAL );
	        box.addParameter( "Person","status",status, SearchDetail.EQUAL );
	        box.addParameter( "Person","workforceid",workforceid, SearchDetail.STARTS_WITH );
	        // Manager filter
	        box.addParameter( "Manager","manager",manager, SearchDetail.CONTAIN );
	        // Person filter
	        box.addParameter( "Person","costcenter",costcenter, SearchDetail.CONTAIN );
	        box.addParameter( "Person","jobtitle",jobtitle, SearchDetail.CONTAIN );
	        box.addParameter( "Person","leavedate",leavedate, SearchDetail.CONTAIN );
	        box.addParameter( "Person","validation",validation, SearchDetail.CONTAIN );

	        try
			{
	        	// Filter detected users
		        XML xmlAssignedPersons = dacaction.getDACPersonDataHelper().filterAssignedPersons( box );

		        // nodecount is needed to determine the number of pages and objects to support the paginator
		        // nodecount should only provided on first table page request
		        if ( "1".equals( page ) )
		        {
		        	// This expects the result to contain a //page/count node. The count is kept as
		        	// text because later requests pass it on as a String.
		        	String nodeCount = xmlAssignedPersons.findNode( "//page/count" ).getText();
		        	gdRequest.log.debug( "filterAssignedPersons()...save nodecount "+nodeCount+" to session with id: "+gdResponse.getStyle() );
		        	gdSession.saveParameterInSession( gdResponse.getStyle(), nodeCount );
		        }

		        gdResponse.appendXML( xmlAssignedPersons );
			}
	        catch ( DACException e )
	        {
				gdRequest.log.error( "filterAssignedPersons()...[ERROR]: ", e );
				// On a DACException the error flag is set and no partial XML is appended.
				gdResponse.setError();
			}
	    }
	}

	/**
	 * <b>getPersonTree</b> builds the person tree for the manager with the given $managerid.
	 */
    public void getPersonTree( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

		String managerid = gdRequest.getParameter( "managerid" );
		// The fixed "personmanager" value selects the relation used to build the tree below
		// managerid.
		XML      xmlPersonTree    = dacaction.getPersonTree( managerid, "personmanager" );

		gdResponse.appendXML( xmlPersonTree );
	}

	/**
	 * <b>getPersonDetails</b> returns the details of a person with the given unique identifier $uniqueid.
	 */
    public void getPersonDetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String uniqueid        = gdRequest.getParameter( "uniqueid" );

	    XML xmlPersonDetails = dacaction.getPersonDetails( uniqueid );

	    gdResponse.appendXML( xmlPersonDetails );
	}

    /**
	 * <b>getPersonSliderDetails</b> returns the details of a person together with the counts of its logins,
	 * responsible logins, access rights and applications
	 */
    public void getPersonSliderDetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		// DACActionAccounts is used here instead of DACAction because the count helpers below are
		// reached only through it.
		DACActionAccounts    dacaction    = new DACActionAccounts ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String globaluniqueid        = gdRequest.getParameter( "globaluniqueid" );
	    gdRequest.log.debug( "...[globaluniqueid]: "+globaluniqueid );

	    // Person details
	    XML xmlPersonDetails = dacaction.getPersonDetails( globaluniqueid );

	    // Logins
	    XML xmlAccountcount = dacaction.getAccountsAccountDataHelper().filterAccountsForPersonsCount(globaluniqueid);

	    // Responsible logins
	    XML xmlAccountmanagercount = dacaction.getAccountsAccountDataHelper().filterAccountsForAccountsmanagerCount(globaluniqueid);

	    // Accesssrights
	    XML xmlPermissioncount = dacaction.getAccountsSecurityObjectDataHelper().filterPermissionsForRightsmanagerCount(globaluniqueid);

	    // Applications
		XML xmlApplicationcount  =  dacaction.getAccountsApplicationDataHelper().filterApplicationsForApplicationsmanagerCount(globaluniqueid);

		// Merge details to the same XML
		xmlPersonDetails.appendXML(xmlAccountcount.getFirstChild());
		xmlPersonDetails.appendXML(xmlAccountmanagercount.getFirstChild());
		xmlPersonDetails.appendXML(xmlPermissioncount.getFirstChild());
		xmlPersonDetails.appendXML(xmlApplicationcount.getFirstChild());

	    gdResponse.appendXML( xmlPersonDetails );
	}

    /**
     * <b>exportPersonDetails</b> exports the details of a person as PDF, CSV or HTML document.
     */
    public void exportPersonDetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

		// exporttype must be non-null, and orientation must be non-null when exporttype is pdf. A
		// null ends in a NullPointerException, which the catch below does not cover. Any type
		// other than pdf or csv falls through to HTML.
		String exporttype = gdRequest.getParameter("exporttype");
		gdRequest.log.info( "...exporttype:"+exporttype );

		String orientation = gdRequest.getParameter("orientation");
		gdRequest.log.info( "...orientation:"+orientation );

		String uniqueid = gdRequest.getParameter("uniqueid");

		try
		{
			// get data
		    XML xmlPersonDetails = dacaction.getPersonDetails( uniqueid );

		    // The details are wrapped in a "data" root, which is the element the stylesheets
		    // render from.
		    XML xmlData = new XML( "data" );
	      	xmlData.appendXML( xmlPersonDetails );

	      	// render document
			ExportDocument.DocumentType documenttype = null;
			String stylefile = "";
      		// UTF-8 is the default. Only CSV switches to Windows-1252.
      		String encoding = "UTF-8";
      		if ( exporttype.equalsIgnoreCase("pdf") )
      		{
      			documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
      			if ( orientation.equalsIgnoreCase("landscape") )
      			{
      				stylefile = "person_details_pdf_landscape.xsl";
      			}
      			else
      			{
      				stylefile = "person_details_pdf.xsl";
      			}
      		}
      		else
    		if ( exporttype.equalsIgnoreCase("csv") )
      		{
      			stylefile = "person_details_csv.xsl";
      			documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
      			// The same encoding is set on the response for CSV below, so the rendered bytes
      			// and the declared charset agree.
      			encoding     = "Windows-1252";
      		}
      		else
      		{
      			stylefile = "person_details_html.xsl";
      			documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
      		}

      		// The session language is passed to the render, so the same person renders with
      		// language-dependent output.
      		ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(), stylefile, documenttype);
      		exportDocument.setEncoding(encoding);

      		byte[] data = Accounts.exportengine.render( exportDocument, xmlData );

      		// The type is tested again after rendering to choose the file name and delivery. This
      		// must stay in step with the branches above. Example: "CSV" matches case-insensitively
      		// and yields person_details.csv in Windows-1252.
      		if ( exporttype.equalsIgnoreCase("pdf") )
      		{
      			gdResponse.setType("ATTACHMENT");
      			gdResponse.setFile("person_details.pdf", data);
      		}
      		else
      		if ( exporttype.equalsIgnoreCase("csv") )
      		{
      			gdResponse.setEncoding("Windows-1252");
      			gdResponse.setType("ATTACHMENT");
      			gdResponse.setFile("person_details.csv", data);
    		}
      		else
      		{
      			// HTML is delivered as FILE, not ATTACHMENT like PDF and CSV.
      			gdResponse.setType("FILE");
      			gdResponse.setFile("person_details.html", data);
     		}
		}
		catch ( DACException | ExportException e )
		{
			gdRequest.log.error( "exportPersonDetails()...[ERROR]: ", e );
			gdResponse.setError();
		}
	}

	/**
	 * <b>getPersonAttributes</b> returns the identity attributes.
	 */
    public void getPersonAttributes( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String uniqueid        = gdRequest.getParameter( "uniqueid" );

	    XML xmlPersonAttributes = dacaction.getPersonAttributes( uniqueid );

	    gdResponse.appendXML( xmlPersonAttributes );
	}

	/**
	 * <b>getPersonStatistics</b> returns the statistics of a person with the given unique identifier $uniqueid.
	 *
	 */
    public void getPersonStatistics( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

	    String uniqueid        = gdRequest.getParameter( "uniqueid" );

	    XML xmlPersonStatistics = dacaction.getPersonStatistics( uniqueid );

	    gdResponse.appendXML( xmlPersonStatistics );
	}

    /**
     * <b>getFilteredAssignedUsers</b> requests the logins connected to the identity.
     */
    public void getFilteredAssignedUsers( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction ( dacsession );

		gdRequest.log.info( "...[running]" );

		String uniqueid = gdRequest.getParameter("uniqueid");
		String username = gdRequest.getParameter("ftUsername");
		String userid = gdRequest.getParameter("ftUserId");
		String employeeid = gdRequest.getParameter("ftEmployeeId");
		String usercategory = gdRequest.getParameter("ftUsercategory");
		String systemid = gdRequest.getParameter("ftSystemname");
		String status = gdRequest.getParameter("ftStatus");

		// Without page or size parameters the defaults apply, so a plain request returns the first
		// 10 rows.
		Integer pagesize = 10;
		Integer page = 1;
	    if ( gdRequest.getParameter("page")!= null && !gdRequest.getParameter("page").equals("") )
	    {
	    	// A non-numeric page or size throws NumberFormatException, which this method does not
	    	// catch. A value of 0 or below takes the uncached branch, but it is not 1, so no count
	    	// is saved.
	    	page = Integer.parseInt(gdRequest.getParameter("page"));
	    }
	    if ( gdRequest.getParameter("size")!= null && !gdRequest.getParameter("size").equals("")  )
	    {
	    	pagesize = Integer.parseInt(gdRequest.getParameter("size"));
	    }

	    // Sort
	    String sortfield     = gdRequest.getParameter( "sortfield" );
	    String sorttype     = gdRequest.getParameter( "sorttype" );
	    String sortdirection = gdRequest.getParameter( "sortdirection" );

	    gdRequest.log.info( "...uniqueid:"+uniqueid );
	    gdRequest.log.info( "...username:"+username );
	    gdRequest.log.info( "...userid:"+userid );
	    gdRequest.log.info( "...employeeid:"+employeeid );
	    gdRequest.log.info( "...usercategory:"+usercategory );
	    gdRequest.log.info( "...systemid:"+systemid );
	    gdRequest.log.info( "...status:"+status );

	    ParameterBox box = new ParameterBox();

        // This uses the same style-keyed session cache as filterAssignedPersons, so both methods
        // read and write the same key for a given style.
        if ( page.intValue() > 1 )
        {
        	gdRequest.log.debug( "...request to page "+page+", get cached nodecount from session." );
        	String nodecount = (String) gdSession.getParameterFromSession( gdResponse.getStyle() );
        	gdRequest.log.debug( "...cached nodecount: "+nodecount );
        	box.pageAndSort( pagesize.intValue(), page.intValue(), nodecount, sortdirection, sortfield, sorttype );
        }
        else
        {
        	gdRequest.log.debug( "...request to page "+page+" do not use cached nodecount." );
        	box.pageAndSort( pagesize.intValue(), page.intValue(), sortdirection, sortfield, sorttype );
        }

	    // definition of parameterbox to receive filters for data selection
	    box.addParameter( "Person","uniqueid",uniqueid, SearchDetail.STARTS_WITH );
	    box.addParameter( "Person","name",username, SearchDetail.STARTS_WITH );
	    box.addParameter( "Person","userid",userid, SearchDetail.CONTAIN );
	    box.addParameter( "Person","employeeid",employeeid, SearchDetail.CONTAIN );
	    box.addParameter( "Person","usercategory",usercategory, SearchDetail.EQUAL );
	    box.addParameter( "Person","status",status, SearchDetail.EQUAL );

	    // Filter detected users
	    XML xmlFilteredAssignedUsers = dacaction.getDACPersonDataHelper().getFilteredPersonsSecurityPrincipal( box );

	    // nodecount is needed to determine the number of pages and objects to support the paginator
	    // nodecount should only provided on first table page request
	    if ( page.intValue() == 1 )
	    {
		    String nodeCount = xmlFilteredAssignedUsers.findNode( "//page/count" ).getText();
			gdRequest.log.debug( "getFilteredAssignedUsers()...save nodecount "+nodeCount+" to session with id: "+gdResponse.getStyle() );
			gdSession.saveParameterInSession( gdResponse.getStyle(), nodeCount );
	    }

        gdResponse.appendXML( xmlFilteredAssignedUsers );
   }

    /**
	 * <b>getHistoryTimelineForLabelObject</b> generates a timeline with all historical objects of $label connected to $globaluniqueid.
	 */
    public void getHistoryTimelineForLabelObject( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

		String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );
		String days = gdRequest.getParameter( "days" );
		String label = gdRequest.getParameter( "label" );
		String eventobjecttype = gdRequest.getParameter( "eventobjecttype" );
		String startdate = gdRequest.getParameter( "startdate" );
		String enddate = gdRequest.getParameter( "enddate" );
		String historycategorylevel1 = gdRequest.getParameter( "historycategorylevel1" );
		String historycategorylevel2 = gdRequest.getParameter( "historycategorylevel2" );

	    gdRequest.log.info( "...globaluniqueid: "+globaluniqueid );
	    gdRequest.log.info( "...label: "+label );
	    gdRequest.log.info( "...days: "+days );
	    gdRequest.log.info( "...eventobjecttype: "+eventobjecttype );
	    gdRequest.log.info( "...startdate\t: "+startdate );
	    gdRequest.log.info( "...enddate: "+enddate );
	    gdRequest.log.info( "...historycategorylevel1: "+historycategorylevel1 );
	    gdRequest.log.info( "...historycategorylevel2: "+historycategorylevel2 );

		try
		{
			// The search is fixed to globaluniqueid as the key property, and both node and
			// relation collection history events are included. Blank date or category values are
			// passed through unchanged.
			XML xmlHistory = dacaction.getHistoryDataHelper().getHistoryTimelineForLabelObject(label, "globaluniqueid", globaluniqueid, days, eventobjecttype, startdate, enddate, historycategorylevel1, historycategorylevel2, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"));
	     	gdResponse.appendXML( xmlHistory );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The <b>getHistoryEntryWithTimeline<b> function delivers a detailed history entry with timeline
	 */
    public void getHistoryEntryWithTimeline( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

	    String eventuniqueid = gdRequest.getParameter( "eventuniqueid" );
	    String objectglobaluniqueid = gdRequest.getParameter( "objectglobaluniqueid" );
	    String eventobjecttype = gdRequest.getParameter( "eventobjecttype" );
	    String days = gdRequest.getParameter( "days" );
	    String startdate = gdRequest.getParameter( "startdate" );
	    String enddate = gdRequest.getParameter( "enddate" );
	    String startdatecustom = gdRequest.getParameter( "startdatecustom" );
	    String historycategorylevel1 = gdRequest.getParameter( "historycategorylevel1" );
	    String historycategorylevel2 = gdRequest.getParameter( "historycategorylevel2" );
	    String label = gdRequest.getParameter( "label" );

	    gdRequest.log.info( "...eventuniqueid: "+eventuniqueid );
	    gdRequest.log.info( "...eventobjecttype: "+eventobjecttype );
	    gdRequest.log.info( "...objectglobaluniqueid: "+objectglobaluniqueid );
	    gdRequest.log.info( "...days: "+days );
	    gdRequest.log.info( "...startdatecustom: "+startdatecustom );
 	    gdRequest.log.info( "...historycategorylevel1: "+historycategorylevel1 );
	    gdRequest.log.info( "...historycategorylevel2: "+historycategorylevel2 );
	    gdRequest.log.info( "...label: "+label );

		try
		{
			// The language is passed so that event texts come back localised.
			XML xmlHistory = dacaction.getHistoryDataHelper().getHistoryEntryWithTimeline(label, eventuniqueid, objectglobaluniqueid, days, eventobjecttype, startdate, enddate, startdatecustom, historycategorylevel1, historycategorylevel2, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"), gdSession.getLanguage());

			// add eventuniqueid
			gdResponse.appendNode( "eventuniqueid", eventuniqueid );

	     	gdResponse.appendXML( xmlHistory );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The <b>getHistoryEventdetails<b> function delivers the details of a history entry
	 */
    public void getHistoryEventdetails( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACAction    dacaction    = new DACAction( dacsession );

		gdRequest.log.info( "...[running]" );

	    String eventuniqueid = gdRequest.getParameter( "eventuniqueid" );

	    gdRequest.log.info( "...eventuniqueid: "+eventuniqueid );

		try
		{
			// eventuniqueid is taken as sent. A missing parameter reaches the helper as null.
			XML xmlHistory = dacaction.getHistoryDataHelper().getHistoryEventdetails( eventuniqueid, gdSession.getLanguage() );
	     	gdResponse.appendXML( xmlHistory );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The <b>getAccountSummaryForDashboard<b> function supplies the administrator dashboard with a summary of the logins
	 */
    public void getAccountSummaryForDashboard( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACActionAccounts    dacaction    = new DACActionAccounts( dacsession );

		gdRequest.log.info( "...[running]" );

		// This summary takes no person argument. The responsible and application-manager variants
		// below use the logged-in person instead.
		XML xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountSummaryForDashboard();

     	gdResponse.appendXML( xmlAccountSummaryForDashboard );
	}

	/**
	 * The <b>getAccountResponsibleSummaryForDashboard<b> function delivers a summary of the logins the current person is responsible for
	 */
    public void getAccountResponsibleSummaryForDashboard( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    throws DACException
    {
		DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
		DACActionAccounts    dacaction    = new DACActionAccounts( dacsession );

		gdRequest.log.info( "...[running]" );

		// The person comes from the DAC session, not from a request parameter. A caller therefore
		// only sees the summary for the logged-in identity.
		String personglobaluniqueid = dacsession.personglobaluniqueid();

		XML xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountResponsibleSummaryForDashboard(personglobaluniqueid);

		gdResponse.appendXML( xmlAccountSummaryForDashboard );
	}

	 /**
	  * The <b>getAccountAppRespSummaryForDashboard<b> function delivers a summary of the logins for the current person as application manager
	  */
	    public void getAccountAppRespSummaryForDashboard( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	    throws DACException
	    {
			DACSession   dacsession   = (DACSession) gdSession.getParameterFromSession( "dacsession" );
			DACActionAccounts    dacaction    = new DACActionAccounts( dacsession );

			gdRequest.log.info( "...[running]" );

			// As in the responsible variant, the summary is bound to the session's person and
			// ignores request parameters.
			String personglobaluniqueid = dacsession.personglobaluniqueid();

			XML xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountAppRespSummaryForDashboard(personglobaluniqueid);

			gdResponse.appendXML( xmlAccountSummaryForDashboard );
	}

  /*
 * Gadget page handlers. Each public method takes the request, the session and the response, reads
 * the DACSession stored under "dacsession", and writes its result or error into the response.
 */


 /**
  * getAccountAppBusinessRespSummaryForDashboard
  *
  * <PRE>
  * Usage:  getAccountAppBusinessRespSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getAccountAppBusinessRespSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession            = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid = dacsession.personglobaluniqueid();
    // The summary is limited to the logged-in person's globaluniqueid.
    XML                xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountAppBusinessRespSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlAccountSummaryForDashboard);
  }

 /**
  * getPermissionSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    // Unlike the other dashboard summaries, this one takes no person id.
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionSummaryForDashboard();
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getPermissionResponsibleSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionResponsibleSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionResponsibleSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid   = dacsession.personglobaluniqueid();
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionResponsibleSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getPermissionAppRespSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionAppRespSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionAppRespSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction              = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid   = dacsession.personglobaluniqueid();
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionAppRespSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getPermissionAppBusinessRespSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionAppBusinessRespSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionAppBusinessRespSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid   = dacsession.personglobaluniqueid();
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionAppBusinessRespSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getConnector
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    // The common defaults come first, then loglevel and workpath are appended.
    defaultmethod(gdRequest, gdSession, gdResponse);
    gdResponse.appendNode("loglevel", "INFO");        // default loglevel: INFO
    String platform = gdRequest.getParameter("platform");
    // The platform match ignores case. A missing or unknown platform gets the Windows working
    // directory.
    if (platform != null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
      gdResponse.appendNode("workpath", "/var/opt/GuH");   // default working directory for linux/container
    } else {
      gdResponse.appendNode("workpath", "C:\\");        // default working directory for windows
    }
  }

 /**
  * getConnectors
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getConnectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession dacsession =(DACSession) gdSession.getParameterFromSession("dacsession");
    String connectorname = gdRequest.getParameter("connectorname");
    XML xml = null;
    try {
      xml = DACConnector.getConnectors(dacsession,connectorname);
    } catch (DACSessionException e) {
      e.printStackTrace();
    }
    gdResponse.appendXML(xml);
  }

 /**
  * createSystem
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void createSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String actioninitiatoruniqueid  = "";
    String actioninitiatorname      = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype= "";
    // The initiator is the logged-in person if the session has a person id, otherwise the user
    // account. If neither is present, all four initiator values stay empty.
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname      = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Person";
    }
    else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname      = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Account";
    }
    else {
      actioninitiatorname = "";
    }
    // A name that is only "," or ", " counts as no name and is blanked.
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    gdRequest.log.info("actioninitiatoruniqueid: "+ actioninitiatoruniqueid) ;
    gdRequest.log.info("actioninitiatorname: "+ actioninitiatorname) ;
    Boolean            success           = false;
    String             message           = "";
    String             systemname        = gdRequest.getParameter("systemname");
    gdRequest.log.info("...systemname: "+ systemname);
    String             description       = gdRequest.getParameter("description");
    gdRequest.log.info("...description: "+ description);
    try {
      DACAction  action             = new DACAction(dacsession);
      XML xmlSystem = action.getSystem(null, null, systemname);
      // A system with the same name already present stops creation with ERROR_SYSTEM_EXISTS, and
      // nothing is written.
      if (xmlSystem != null && xmlSystem.hasNodes()) {
        message = "ERROR_SYSTEM_EXISTS";
      }
      else {
        gdRequest.log.info("...creating new System with name: "+ systemname);
        DACParameters dacparameters  = new DACParameters("");
        dacparameters.add("systemname", systemname);
        // The system type is always "accounts" here. The template variant takes the type from the
        // request instead.
        xmlSystem = action.createSystem(null, "System:Application", systemname, description, "accounts", "", dacparameters, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        success = true;
      }
    }
    catch (Exception e) {
      // Any exception from the lookup or the create is reported only as ERROR_SYSTEM_CREATE.
      message = "ERROR_SYSTEM_CREATE";
    }
    if (success) {
      // ... response for success
      gdResponse.setSuccess("SUCCESS_SYSTEM_CREATE");
    }
    else {
      // ... response for error
      gdResponse.setError(message);
    }
  }

 /**
  * createSystemFromTemplate
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void createSystemFromTemplate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String actioninitiatoruniqueid  = "";
    String actioninitiatorname      = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype= "";
    // The initiator is resolved the same way as in createSystem: the person is preferred over the
    // account.
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname      = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Person";
    }
    else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname      = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Account";
    }
    else {
      actioninitiatorname = "";
    }
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    gdRequest.log.info("actioninitiatoruniqueid: "+ actioninitiatoruniqueid) ;
    gdRequest.log.info("actioninitiatorname: "+ actioninitiatorname) ;
    Boolean            success           = false;
    String             message           = "";
    String             systemname        = gdRequest.getParameter("systemname");
    gdRequest.log.info("...systemname: "+ systemname);
    String             description       = gdRequest.getParameter("description");
    gdRequest.log.info("...description: "+ description);
    String             templateid        = gdRequest.getParameter("templateid");
    gdRequest.log.info("...templateid: "+ templateid);
    String             systemtypeid      = gdRequest.getParameter("systemtypeid");
    gdRequest.log.info("...systemtypeid: "+ systemtypeid);
    String             collectorengineid = gdRequest.getParameter("collectorengineid");
    gdRequest.log.info("...collectorengineid: "+ collectorengineid);
    String             connectorid       = gdRequest.getParameter("connectorid");
    gdRequest.log.info("...connectorid: "+ connectorid);
    String             schedule          = gdRequest.getParameter("schedule");
    gdRequest.log.info("...schedule: "+ schedule);
    // A schedule of five zeros is stored as an empty schedule, both in the system parameters and
    // in the collector parameters.
    if (schedule.equalsIgnoreCase("0 0 0 0 0")) {
      schedule = "";
    }
    String             systemid          = "";
    try {
      DACAction  action      = new DACAction(dacsession);
      XML xmlSystem = action.getSystem(null, null, systemname);
      if (xmlSystem != null && xmlSystem.hasNodes()) {
        message = "ERROR_SYSTEM_EXISTS";
      }
      else {
        DACParameters dacparameters  = new DACParameters("");
        dacparameters.add("systemname", systemname);
        dacparameters.add("schedule",   schedule);
        gdRequest.log.info("...creating new System with name: "+ systemname);
        xmlSystem = action.createSystem(null, "System:Application", systemname, description, systemtypeid, "", dacparameters, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        gdRequest.log.info("...created System: "+ xmlSystem.getFirstChild());
        // The new systemid is read from the first child of the create result. Every later step,
        // and the rollback, depends on this value.
        systemid = xmlSystem.getFirstChild().getValue("systemid");
        gdRequest.log.info("...created systemid: "+ systemid);
        Map<String, Object> mParameters = new HashMap<String, Object>();
        mParameters.put("collectorengineid", collectorengineid);
        mParameters.put("connectorid",       connectorid);
        mParameters.put("systemid",          systemid);
        mParameters.put("systemname",        systemname);
        mParameters.put("schedule",          schedule);
        // The two template names differ: templateid "ad" reads "CREATE_adV210.parameter" here and
        // "CREATE_ad_systemV210.neo4j" for the collector import below. A templateid that leads
        // outside the database folder fails here as an IOException and takes the rollback path.
        try (InputStream input = new FileInputStream(templateFile("CREATE_" + templateid + "V210.parameter"))) {
          Properties prop = new Properties();
          //   load a properties file
          prop.load(input);
          // Template properties go in after the request values, so a key that appears in both
          // keeps the template's value.
          prop.forEach((key, value) -> {
            String skey = (String) key;
            mParameters.put(skey, value);
          });
        } 
        catch (IOException ex) {
          // The System node has already been created by this point, so it is deleted again. DETACH
          // DELETE also removes its relationships, which a plain DELETE would refuse to do.
          gdRequest.log.error("...error importing via template ... deleting system with systemid: "+ systemid);
          List<String>         lStatements      = new ArrayList<String>();
          Map<String, Object>  mParametersDelete= new HashMap<String, Object>();
          mParametersDelete.put("systemid", systemid);
          String statement = "MATCH (s:System {systemid:$systemid}) DETACH DELETE s;";
          lStatements.add(statement);
          try {
            Accounts.dacconnection.dacsystemdb().db().execute(lStatements, mParametersDelete);
          }
          catch (GraphException e) {
            gdRequest.log.error("GraphException: "+ e);
          }
          // The exception passes to the outer handler, which sets ERROR_SYSTEM_CREATE and runs the
          // same delete again. That second delete matches no node and has no effect.
          throw new Exception(message);
        }
        // The collector import runs only once the System exists and the template parameters have
        // loaded. It receives collectorengineid, connectorid, systemid, systemname, schedule and
        // every template key.
        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
        XML xmlCollector = daccollectorengine.importCollectorFromFile(null, templateFile("CREATE_" + templateid + "_systemV210.neo4j"), mParameters);
        gdRequest.log.info("...created Collector: "+ xmlCollector.getFirstChild());
        success = true;
      }
    }
    catch (Exception e) {
      // Any failure after the name check ends here, including a failed collector import. The
      // response then always carries ERROR_SYSTEM_CREATE, and the new System node is deleted by
      // its systemid, so a failed run leaves no half-built system behind.
      message = "ERROR_SYSTEM_CREATE";
      List<String>         lStatements      = new ArrayList<String>();
      Map<String, Object>  mParametersDelete= new HashMap<String, Object>();
      mParametersDelete.put("systemid", systemid);
      String statement = "MATCH (s:System {systemid:$systemid}) DETACH DELETE s;";
      lStatements.add(statement);
      try {
        Accounts.dacconnection.dacsystemdb().db().execute(lStatements, mParametersDelete);
      }
      catch (GraphException ex) {
        gdRequest.log.error("GraphException: "+ ex);
      }
    }
    if (success) {
      // ... response for success
      gdResponse.setSuccess("SUCCESS_SYSTEM_CREATE");
    }
    else {
      // ... response for error
      gdResponse.setError(message);
    }
    // The log filter is set after success or error is decided, so it applies in both cases.
    gdResponse.setXMLLogFilter("//parameters");
  }

 /**
  * templateFile
  *
  * @param filename     name of a template file in the database folder
  * @return path of the template file
  * @throws IOException if the file does not lie inside the database folder
  */
  private static String templateFile(String filename) throws IOException {
    // Template files must lie inside "<resourcepath>database". Both paths are made canonical
    // before comparing, so "..", "." and symbolic links are resolved first. With resourcepath
    // "/opt/app/" the base is "/opt/app/database", and a templateid of "../../x" yields a
    // canonical file outside it, which raises IOException. The check compares whole path segments,
    // so a sibling folder such as "/opt/app/database2" does not count as inside.
    String basepath = Accounts.resourcepath + "database";
    String filepath = basepath + File.separator + filename;
    File   base     = new File(basepath).getCanonicalFile();
    File   file     = new File(filepath).getCanonicalFile();
    if (!file.toPath().startsWith(base.toPath())) {
      throw new IOException("template file outside of database folder: " + filename);
    }
    // The uncanonical path is returned, so callers open the file by the name they built.
    return filepath;
  }

 /**
  * createSystemFromExport
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void createSystemFromExport(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String actioninitiatoruniqueid  = "";
    String actioninitiatorname      = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype= "";
    // The initiator is resolved the same way as in createSystem: the person is preferred over the
    // account.
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname      = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Person";
    }
    else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname      = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Account";
    }
    else {
      actioninitiatorname = "";
    }
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    gdRequest.log.info("actioninitiatoruniqueid: "+ actioninitiatoruniqueid) ;
    gdRequest.log.info("actioninitiatorname: "+ actioninitiatorname) ;
    Boolean            success           = false;
    String             message           = "";
    String             systemname        = gdRequest.getParameter("systemname");
    gdRequest.log.info("...systemname: "+ systemname);
    try {
      DACAction  action             = new DACAction(dacsession);
      XML xmlSystem = action.getSystem(null, null, systemname);
      if (xmlSystem != null && xmlSystem.hasNodes()) {
        // Throwing here carries the code through the catch below, which makes the exception
        // message the response error.
        throw new Exception("ERROR_SYSTEM_EXISTS");
      }
      else {
        byte[]         bData      = null;
        List<String>   lFiles     = gdRequest.getFilenamesFromRequest();
        if (lFiles.size() > 0) {
          gdRequest.log.debug("...attachments found.");
          // Each attachment replaces bData, so only the last file in the list is imported. With no
          // attachments, bData stays null.
          for (String filename : lFiles) {
            bData = gdRequest.getFileFromRequest(filename);
          }
        }
        DACSystemDataHelper systemdatahelper = action.getDACSystemDataHelper();
        success = systemdatahelper.importFromExport(systemname, bData, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
      }
    }
    catch (Exception e) {
      // The response error is the exception's own message, such as ERROR_SYSTEM_EXISTS.
      message = e.getMessage();
    }
    if (success) {
      // ... response for success
      gdResponse.setSuccess("SUCCESS_SYSTEM_IMPORT");
    }
    else {
      // ... response for error
      gdResponse.setError(message);
    }
    gdResponse.setXMLLogFilter("//parameters");
  }

 /**
  * exportSystem
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void exportSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    gdRequest.log.info("...running()");
    DACSession            dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACAction             action     = new DACAction(dacsession);
    String                systemid   = gdRequest.getParameter("systemid");
    gdRequest.log.info("...exporting system with id: "+ systemid);
    try {
      Datafile            datafile   = action.exportSystem(systemid);
      // A null export is reported as ERROR_SYSTEM_EXPORT, not as an empty attachment.
      if (datafile != null) {
        gdResponse.setFile(datafile.getName(), datafile.getBytes());
        gdRequest.log.debug("...gdResponse FileName: "+ datafile.getName());
        // The response type is set to ATTACHMENT after the file, so the client receives the bytes
        // as a download.
        gdResponse.setType("ATTACHMENT");
        gdRequest.log.debug("...gdResponse type_FILE: "+ gdResponse.getType());
      }
      else {
        gdResponse.setError("ERROR_SYSTEM_EXPORT");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      gdResponse.setError("ERROR_SYSTEM_EXPORT");
    }
  }

 /**
  * getCollectors
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getCollectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String systemid = gdRequest.getParameter("systemid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getCollector(null,null, null, systemid);
    gdResponse.appendXML(xml);
  }

 /**
  * getPreviousCollectorid
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getPreviousCollectorid(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession            dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String                collectorid = gdRequest.getParameter("collectorid");
    DACAction             action      = new DACAction(dacsession);
    DACSystemDataHelper   systemhelper= action.getDACSystemDataHelper();
    String                previouscollectorid = systemhelper.getPreviousCollectorid(collectorid);
    gdResponse.appendNode("previouscollectorid", previouscollectorid);
  }

 /**
  * getCollectorsForPreviousCollectorAssignment
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getCollectorsForPreviousCollectorAssignment(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession            dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String                systemid    = gdRequest.getParameter("systemid");
    String                collectorid = gdRequest.getParameter("collectorid");
    DACAction             action      = new DACAction(dacsession);
    DACSystemDataHelper   systemhelper= action.getDACSystemDataHelper();
    XML xml = systemhelper.getCollectorsForPreviousCollectorAssignment(systemid, collectorid);
    // The requested collector is removed from its own candidate list, so it is never offered as
    // its own previous collector.
    xml.removeElement("//collectors/collector[collectorid='" + collectorid + "']");
    gdResponse.appendXML(xml);
  }

 /**
  * getNodeCollections
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getNodeCollections(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String collectorid = gdRequest.getParameter("collectorid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getNodeCollections(collectorid);
    gdResponse.appendXML(xml);
  }

 /**
  * getNodeCollection
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getNodeCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String collectorid = gdRequest.getParameter("collectorid");
    String nodecollectionid = gdRequest.getParameter("nodecollectionid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getNodeCollection(collectorid, nodecollectionid);
    gdResponse.appendXML(xml);
  }

 /**
  * getNodeCollectionTargetMatchings
  *
  * @param gdRequest  GadgetRequest
  * @param gdSession  GadgetSession
  * @param gdResponse GadgetResponse
  */
  public void getNodeCollectionTargetMatchings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession      = (DACSession) gdSession.getParameterFromSession("dacsession");
    String collectorid       = gdRequest.getParameter("collectorid");
    String nodecollectionid  = gdRequest.getParameter("nodecollectionid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getNodeCollectionTargetMatchings(collectorid, nodecollectionid);
    gdResponse.appendXML(xml);
  }

  /*
 * <p>
 * a command - w3 - gadget protocol end point
 * </p>
 */


	/**
	 * Returns the target matching for one matching id, using collector engine "1". No readiness
	 * check is made here, so the engine call runs even when the engine is not ready.
	 */
	public void getNodeCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

		DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
		String 							matchingid							= gdRequest.getParameter("matchingid");
		gdRequest.log.info("matchingid: " + matchingid);
		DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																	   
		XML								xml									= daccollectorengine.getNodeCollectionTargetMatching(matchingid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Adds a target matching to a node collection. Parameters are read and logged before the try
	 * block, so failures while parsing them are not turned into an error response.
	 */
	public void addNodeCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

		DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean							success								= false;
		String							message								= "";
		String 							collectorengineid						= "1";
		String 							nodecollectionid						= gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);
		String 							collectorid							= gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String 							ruletype							= gdRequest.getParameter("ruletype");
		gdRequest.log.info("...ruletype: " + ruletype);
		String 							rule								= gdRequest.getParameter("rule");
		// The rule arrives Base64 encoded and is decoded as UTF-8. A missing parameter or invalid
		// Base64 throws here, before the try block. The raw value read on the line above is
		// overwritten.
		rule                          										= new String(Base64.getDecoder().decode(gdRequest.getParameter("rule")), StandardCharsets.UTF_8); 
		gdRequest.log.info("...rule: " + rule);
		String 							sourcenodelabel						= gdRequest.getParameter("sourcenodelabel");
		gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
		String 							sourcepropertyname					= gdRequest.getParameter("sourcepropertyname");
		gdRequest.log.info("...sourcepropertyname: " + sourcepropertyname);
		String 							targetnodelabel						= gdRequest.getParameter("targetnodelabel");
		gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
		String 							targetpropertyname					= gdRequest.getParameter("targetpropertyname");
		gdRequest.log.info("...targetpropertyname: " + targetpropertyname);
		String                 			relation     						= gdRequest.getParameter("relation");
		gdRequest.log.info("...relation: " + relation);
		// The relation parameter is "direction,label": direction first, label second. For example,
		// "OUT,KNOWS" gives relationdirection "OUT" and relationlabel "KNOWS". A value with no
		// comma throws on the index 1 access below, outside the try block.
		String[] 						relationtemp  						= relation.split(",");
		String                 			relationlabel  						= relationtemp[1];
		gdRequest.log.info("...relationlabel: " + relationlabel);
		String                 			relationdirection  					= relationtemp[0];
		gdRequest.log.info("...relationdirection: " + relationdirection);

		try {
		try {
			// Try to get collector engine
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
			// Get next matching id
			String matchingid = "";
			// The next matching id is fetched for this node collection before the readiness check.
			// The engine is therefore asked for an id even when it is not ready.
			Integer iNextid = daccollectorengine.getNextNodecollectionMatchingid(nodecollectionid);
			matchingid = String.valueOf(iNextid);
			gdRequest.log.info("...matchingid: " + matchingid);
			// Check if collectorengine is ready
			if(!daccollectorengine.isReady()) {
				// This is thrown as a DACException so the inner catch below handles it the same
				// way as engine failures.
				throw new DACException("ERROR_CE_NOTREADY");
			}

			// Add node collection matching
			success = daccollectorengine.addNodeCollectionTargetMatching(matchingid, nodecollectionid, ruletype,
					relationlabel, relationdirection, sourcenodelabel,
					sourcepropertyname, targetnodelabel,  targetpropertyname, rule); 

			if(success) {
				gdResponse.setSuccess("SUCCESS_MATCHING_ADD");
			} else {
				gdResponse.setError("ERROR_MATCHING_ADD");
			}
		} catch (DACException e) {
			// The DACException is rethrown as a plain Exception with the same message. The outer
			// catch then writes that message to the response as the error.
			throw new Exception(e.getLocalizedMessage());
		}
	} catch (Exception e) {
		// Every failure inside the try block, including ERROR_CE_NOTREADY, reaches the client as
		// the exception message.
		gdResponse.setError(e.getLocalizedMessage());
	}
	// This runs on both the success and the error path.
	gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Modifies an existing target matching, identified by the given matchingid. Unlike the add
 * handler, the nodecollectionid is only logged and is not passed to the engine.
 */
public void modifyNodeCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							nodecollectionid              		= gdRequest.getParameter("nodecollectionid");
	gdRequest.log.info("...nodecollectionid: " + nodecollectionid);
	String 							matchingid              			= gdRequest.getParameter("matchingid");
	gdRequest.log.info("...matchingid: " + matchingid);
	String 							ruletype        	    				= gdRequest.getParameter("ruletype");
	gdRequest.log.info("...ruletype: " + ruletype);
	String 							rule      	              			= gdRequest.getParameter("rule");
	// The same Base64 and UTF-8 decoding as in the add handler. Invalid input throws before the
	// try block.
	rule                           										= new String(Base64.getDecoder().decode(gdRequest.getParameter("rule")), StandardCharsets.UTF_8); 
	gdRequest.log.info("...rule: " + rule);
	String 							sourcenodelabel          			= gdRequest.getParameter("sourcenodelabel");
	gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
	String 							sourcepropertyname          		= gdRequest.getParameter("sourcepropertyname");
	gdRequest.log.info("...sourcepropertyname: " + sourcepropertyname);
	String 							targetnodelabel          			= gdRequest.getParameter("targetnodelabel");
	gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
	String 							targetpropertyname          		= gdRequest.getParameter("targetpropertyname");
	gdRequest.log.info("...targetpropertyname: " + targetpropertyname);
	String                 			relation     						= gdRequest.getParameter("relation");
	gdRequest.log.info("...relation: " + relation);
	// The relation is split as "direction,label". A value with no comma throws on the index 1
	// access below.
	String[] 						relationtemp  						= relation.split(",");
	String                 			relationlabel  						= relationtemp[1];
	gdRequest.log.info("...relationlabel: " + relationlabel);
	String                 			relationdirection  					= relationtemp[0];
	gdRequest.log.info("...relationdirection: " + relationdirection);

	try {
	try {
		// Try to get collector engine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		// Modify node collection matching
		success = daccollectorengine.modifyNodeCollectionTargetMatching(matchingid, ruletype, relationlabel, relationdirection,
				sourcenodelabel, sourcepropertyname, targetnodelabel, targetpropertyname, rule); 

		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_MODIFY");
		} else {
			gdResponse.setError("ERROR_MATCHING_MODIFY");
		}
	} catch (DACException e) {
		// The DACException is rewrapped so the outer catch reports its message as the response
		// error.
		throw new Exception(e.getLocalizedMessage());
	}
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Deletes a matching by id after the engine readiness check.
 */
public void deleteMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							matchingid							= gdRequest.getParameter("matchingid");
	gdRequest.log.info("...matchingid: " + matchingid);

	try {
	try { 
		// Try to get collector engine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		// Delete matching
		success = daccollectorengine.deleteMatching(matchingid); 
		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_DELETE");
		} else {
			gdResponse.setError("ERROR_MATCHING_DELETE");
		}
	} catch (DACException e) {
		// The DACException is rewrapped so the outer catch reports its message as the response
		// error.
		throw new Exception(e.getLocalizedMessage());
	}
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Modifies the source side of a relation collection matching. The response keys are the
 * ..._MATCHING_ADD ones, so clients see add messages for this modify.
 */
public void modifyRelationCollectionSourceMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							sourcematchingid              		= gdRequest.getParameter("sourcematchingid");
	gdRequest.log.info("...sourcematchingid: " + sourcematchingid);
	String 							ruletype        	    				= gdRequest.getParameter("ruletype");
	gdRequest.log.info("...ruletype: " + ruletype);
	String 							sourcerule      	              		= gdRequest.getParameter("sourcerule");
	// The source rule is Base64 encoded UTF-8. A missing or invalid value throws before the try
	// block.
	sourcerule                                          = new String(Base64.getDecoder().decode(gdRequest.getParameter("sourcerule")), StandardCharsets.UTF_8); 
	gdRequest.log.info("...sourcerule: " + sourcerule);
	String 							sourcenodelabel          			= gdRequest.getParameter("sourcenodelabel");
	gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
	// The sourcenodelabel parameter may carry "label,relation". For example, "Person,WORKS_AT"
	// gives label "Person" and relation "WORKS_AT". With no comma the whole value is the label and
	// the relation stays empty. A null parameter throws here.
	String[] 						sourcenodelabeltemp					= sourcenodelabel.split(",");
	sourcenodelabel                                     = sourcenodelabeltemp[0];
	gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
	String 							sourcenoderelation          		= "";
	// String.split drops trailing empty strings, so "Person," yields length 1 and leaves the
	// relation empty.
	if(sourcenodelabeltemp.length > 1 && sourcenodelabeltemp[1] != null) {
		sourcenoderelation											= sourcenodelabeltemp[1];
	}
	gdRequest.log.info("...sourcenoderelation: " + sourcenoderelation);
	String 							sourcepropertyname          		= gdRequest.getParameter("sourcepropertyname");
	gdRequest.log.info("...sourcepropertyname: " + sourcepropertyname);

	try {
	try {

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		// The relation part is passed on separately from the label, which is the first segment
		// only.
		success = daccollectorengine.modifyRelationCollectionSourceMatching(sourcematchingid, ruletype, sourcenodelabel, 
				sourcenoderelation, sourcepropertyname, sourcerule);
		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_ADD");
		} else {
			gdResponse.setError("ERROR_MATCHING_ADD");
		}
	} catch (DACException e) {
		throw new Exception(e.getLocalizedMessage());
	}
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Modifies the target side of a relation collection matching. Like the source variant, it answers
 * with the ..._MATCHING_ADD keys.
 */
public void modifyRelationCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							targetmatchingid              		= gdRequest.getParameter("targetmatchingid");
	gdRequest.log.info("...targetmatchingid: " + targetmatchingid);
	String 							ruletype        	    				= gdRequest.getParameter("ruletype");
	gdRequest.log.info("...ruletype: " + ruletype);
	String 							targetrule      	              		= gdRequest.getParameter("targetrule");
	// The target rule is Base64 encoded UTF-8. A missing or invalid value throws before the try
	// block.
	targetrule                                          = new String(Base64.getDecoder().decode(gdRequest.getParameter("targetrule")), StandardCharsets.UTF_8); 
	gdRequest.log.info("...targetrule: " + targetrule);
	String 							targetnodelabel          			= gdRequest.getParameter("targetnodelabel");
	gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
	// The targetnodelabel parameter may carry "label,relation", for example "Company,OWNS". With
	// no comma the relation stays empty. A null parameter throws here.
	String[] 						targetnodelabeltemp					= targetnodelabel.split(",");
	targetnodelabel                                     = targetnodelabeltemp[0];
	gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
	String 							targetnoderelation          		= "";
	// Trailing empty parts are dropped by split, so "Company," leaves the relation empty.
	if(targetnodelabeltemp.length > 1 && targetnodelabeltemp[1] != null) {
		targetnoderelation											= targetnodelabeltemp[1];
	}
	gdRequest.log.info("...targetnoderelation: " + targetnoderelation);
	String 							targetpropertyname          		= gdRequest.getParameter("targetpropertyname");
	gdRequest.log.info("...targetpropertyname: " + targetpropertyname);

	try {
	try {
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		success = daccollectorengine.modifyRelationCollectionTargetMatching(targetmatchingid, ruletype, targetnodelabel, 
				targetnoderelation, targetpropertyname, targetrule);
		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_ADD");
		} else {
			gdResponse.setError("ERROR_MATCHING_ADD");
		}
	} catch (DACException e) {
		throw new Exception(e.getLocalizedMessage());
	}
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Returns the node of a node collection as XML, using engine "1" without a readiness check.
 */
public void getNodeCollectionNode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							nodecollectionid					= gdRequest.getParameter("nodecollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																	   
	XML								xml									= daccollectorengine.getNodeCollectionNode(nodecollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Returns the properties of a node collection of the given collector.
 */
public void getNodeCollectionProperties(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							nodecollectionid					= gdRequest.getParameter("nodecollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);							
	XML								xml									= daccollectorengine.getNodeCollectionProperties(collectorid, nodecollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Lists the relation collections of a collector.
 */
public void getRelationCollections(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);
	XML								xml									= daccollectorengine.getRelationCollections(collectorid);							

	gdResponse.appendXML(xml);
}

/**
 * Returns one relation collection of a collector. Both ids are logged before the lookup.
 */
public void getRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	gdRequest.log.info("collectorid: " + collectorid);
	gdRequest.log.info("relationcollectionid: " + relationcollectionid);
	
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																			
	XML								xml									= daccollectorengine.getRelationCollection(collectorid, relationcollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Wraps the source matching and then the target matching under one "relationcollectionmatchings"
 * element. The source part always comes first.
 */
public void getRelationCollectionMatchings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);							
	XML								xml									= new XML("relationcollectionmatchings");

	xml.appendXML(daccollectorengine.getRelationCollectionSourceMatching(collectorid, relationcollectionid));
	xml.appendXML(daccollectorengine.getRelationCollectionTargetMatching(collectorid, relationcollectionid));

	gdResponse.appendXML(xml);
}

/**
 * Returns only the source matching of a relation collection.
 */
public void getRelationCollectionSourceMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																			
	XML								xml									= daccollectorengine.getRelationCollectionSourceMatching(collectorid, relationcollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Returns only the target matching of a relation collection.
 */
public void getRelationCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);
	XML								xml									= daccollectorengine.getRelationCollectionTargetMatching(collectorid, relationcollectionid);															

	gdResponse.appendXML(xml);
}

/**
 * This is the same combination as getRelationCollectionMatchings, but the root element is named
 * "relationcollectionmatching", in the singular.
 */
public void getRelationCollectionSourceTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);
	XML								xml									= new XML("relationcollectionmatching");
	xml.appendXML(daccollectorengine.getRelationCollectionSourceMatching(collectorid, relationcollectionid));
	xml.appendXML(daccollectorengine.getRelationCollectionTargetMatching(collectorid, relationcollectionid));

	gdResponse.appendXML(xml);
}

/**
 * Returns the properties of a relation collection.
 */
public void getRelationCollectionProperties(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);		
	XML                       	    xml                    				= daccollectorengine.getRelationCollectionProperties(collectorid, relationcollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Lists all collector engines for the session. It is the only handler here that does not construct
 * engine "1".
 */
public void getCollectorEngines(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession		                dacsession	                        = (DACSession) gdSession.getParameterFromSession("dacsession");
	XML                				xml									= null;
	try {
		xml									= DACCollectorEngine.getCollectorEngines(dacsession);
	} catch (DACSessionException e) {
		// On a DACSessionException the trace is printed and xml stays null. That null is still
		// passed to appendXML.
		e.printStackTrace();
	}
	gdResponse.appendXML(xml);
}

/**
 * Fetches a collector by id. The last three arguments are always null here.
 */
public void getCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																	   
	XML								xml									= daccollectorengine.getCollector(collectorid, null, null, null);
	gdResponse.appendXML(xml);
}

/**
 * Deletes a collector's logs and then the collector itself, in that order.
 */
public void deleteCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																				   
	Boolean  						success                             = daccollectorengine.deleteLogs(collectorid); 
	// The result of deleteLogs is overwritten, so the response reflects only whether
	// deleteCollector succeeded.
	success  						= daccollectorengine.deleteCollector(collectorid); 

	if(success) {
		gdResponse.setSuccess("SUCCESS_COLLECTOR_DELETE");
	} else {
		gdResponse.setError("ERROR_COLLECTOR_DELETE");  
	}
}	

/**
 * Deletes either a node collection or a relation collection, depending on collectiontype.
 */
public void deleteCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectionid						= gdRequest.getParameter("collectionid");
	String 							collectiontype						= gdRequest.getParameter("collectiontype");
	gdRequest.log.info("collectionid: " + collectionid);
	gdRequest.log.info("collectiontype: " + collectiontype);
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																			   
	Boolean  						success                             = false;
	// Only "node" in any letter case selects a node collection. Every other value, including an
	// empty one, deletes a relation collection. A missing collectiontype throws here.
	if(collectiontype.equalsIgnoreCase("node")) {
		success = daccollectorengine.deleteNodeCollection(collectionid);
	} else {
		success = daccollectorengine.deleteRelationCollection(collectionid);
	}                     
	if(success) {
		gdResponse.setSuccess("SUCCESS_COLLECTION_DELETE");
	} else {
		gdResponse.setError("ERROR_COLLECTION_DELETE");  
	}
}







	public void getCollectorLogFileListEngine(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFileListEngine(collectorid);
		gdResponse.appendXML(xml);
	}
	
	
	public void getCollectorLogFileEngine(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		String logfilename = gdRequest.getParameter("logfilename");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		
		try {
		    String logpath = Accounts.resourcepath;

            Datafile datafile = daccollectorengine.getCollectorLogFileEngine(collectorid, logfilename, logpath);
            
            gdResponse.setFile( "\"" + datafile.getName() + "\"", datafile.getBytes());
            gdRequest.log.debug("...gdResponse FileName: " + datafile.getName() + " file : " + datafile);
            gdResponse.setType("ATTACHMENT");
            gdRequest.log.debug("...gdResponse type_FILE: " + gdResponse.getType());
		} catch (Exception e) {
		    e.printStackTrace();
		    gdRequest.log.debug("ERROR : " + e);
        }

		return;
	}



	public void getCollectorLogFilePartEngine(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
	    String size = gdRequest.getParameter("size");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFilePartEngine(collectorid, size);
		gdResponse.appendXML(xml);
	}




	public void getCollectorLogFileListConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFileListConnector(collectorid);
		gdResponse.appendXML(xml);
	}
	
	
	public void getCollectorLogFileConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		String logfilename = gdRequest.getParameter("logfilename");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		
		try {
		    String logpath = Accounts.resourcepath;

            Datafile datafile = daccollectorengine.getCollectorLogFileConnector(collectorid, logfilename, logpath);
            
            gdResponse.setFile( "\"" + datafile.getName() + "\"", datafile.getBytes());
            gdRequest.log.debug("...gdResponse FileName: " + datafile.getName() + " file : " + datafile);
            gdResponse.setType("ATTACHMENT");
            gdRequest.log.debug("...gdResponse type_FILE: " + gdResponse.getType());
		} catch (Exception e) {
		    e.printStackTrace();
		    gdRequest.log.debug("ERROR : " + e);
        }

		return;
	}



	public void getCollectorLogFilePartConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
	    String size = gdRequest.getParameter("size");
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		XML xml = daccollectorengine.getCollectorLogFilePartConnector(collectorid, size);
		gdResponse.appendXML(xml);
	}



	public void deleteSystemData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
        String deleteHistory = gdRequest.getParameter("deleteHistory");
		
		gdRequest.log.info("...deleting system with id: " + systemid);
        gdRequest.log.info("...deleteHistory: " + deleteHistory);

		Boolean success = action.deleteSystemData(systemid, deleteHistory);
		if (success) {
			gdResponse.setSuccess("SUCCESS_SYSTEMDATA_DELETE");
		} else {
			gdResponse.setError("ERROR_SYSTEMDATA_DELETE");
		}
	}
	
	
	
	public void collectSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		
		gdRequest.log.info("...collection system with id: " + systemid);

		Boolean success = action.collectSystem(systemid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_SYSTEM_COLLECT");
		} else {
			gdResponse.setError("ERROR_SYSTEM_COLLECT");
		}
	}
	
	

	public void deleteSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		//defaults: if nothing is set, we will not be provided the action initiator
	    String actioninitiatoruniqueid	= "";
	    String actioninitiatorname 	    = "";
	    String actioninitiatoruniqueidpropertyname = "";
	    String actioninitiatorobjecttype = "";
        
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid      = dacsession.personglobaluniqueid();
            actioninitiatorname          = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype    = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid      = dacsession.userglobaluniqueid();
            actioninitiatorname          = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype    = "Account";
        }  else {
           
            actioninitiatorname          = "";
        }
        
        //some post processing
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }
        
        gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		
		String systemid = gdRequest.getParameter("systemid");
		String deleteHistory = gdRequest.getParameter("deleteHistory");
		
		gdRequest.log.info("...deleting system with id: " + systemid);

		Boolean success = action.deleteSystem(systemid,deleteHistory,actioninitiatoruniqueid,actioninitiatorname,actioninitiatoruniqueidpropertyname,actioninitiatorobjecttype);
		if (success) {
			gdResponse.setSuccess("SUCCESS_SYSTEM_DELETE");
		} else {
			gdResponse.setError("ERROR_SYSTEM_DELETE");
		}
	}



	public void modifySystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid    = gdRequest.getParameter("systemid");
		String name        = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		
		gdRequest.log.info("...modifying system with id: " + systemid);

		try {
		    XML xml = action.getSystem(null, null, name);
		    
		    if (xml != null && xml.hasNodes()) { // we found an existing system
                if (!systemid.equalsIgnoreCase(xml.getFirstChild().getValue("systemid"))) { // it is a different system with the same name
                    throw new Exception("ERROR_SYSTEMNAME_EXISTS");
                }
            }
		    
    		Boolean success = action.modifySystem(systemid, name, description);
    		
    		if (success) {
    			gdResponse.setSuccess("SUCCESS_SYSTEM_MODIFY");
    		} else {
    			throw new Exception("ERROR_SYSTEM_MODIFY");
    		}
		} catch (Exception e) {
		    gdResponse.setError(e.getLocalizedMessage());
		}
	}

	

	
	public void getCollectorEngineFolderInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String url = gdRequest.getParameter("url");
		String path = gdRequest.getParameter("path");
		String showfiles = gdRequest.getParameter("showfiles");
		if (showfiles != null && !showfiles.equalsIgnoreCase("") && !showfiles.equalsIgnoreCase("false")) {
			showfiles = "true";
		} else {
			showfiles = "false";
		}
		
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, url, null);
		gdResponse.appendXML(daccollectorengine.getFolderInformation(path ,Boolean.valueOf(showfiles)));
		return;
	}
	
	
	public void getCSVFile(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String file = gdRequest.getParameter("csvfile");
		
		file = file.replace("\\","\\\\");
		gdResponse.appendNode("csvfile", file);
	}


	public void runCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.startCollector(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_RUN");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_RUN");
		}
		return;
	}
	

	public void activateCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.activateCollector(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_ACTIVATE");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_ACTIVATE");
		}
		return;
	}


	public void deactivateCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.deactivateCollector(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_DEACTIVATE");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_DEACTIVATE");
		}
		return;
	}
	

	public void activateNodecollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.activateNodecollection(nodecollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_NODECOLLECTION_ACTIVATE");
		} else {
			gdResponse.setError("ERROR_NODECOLLECTION_ACTIVATE");
		}
		return;
	}
	
	public void deactivateNodecollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.deactivateNodecollection(nodecollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_NODECOLLECTION_DEACTIVATE");
		} else {
			gdResponse.setError("ERROR_NODECOLLECTION_DEACTIVATE");
		}
		return;
	}
	

	public void activateRelationcollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String relationcollectionid = gdRequest.getParameter("relationcollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.activateRelationcollection(relationcollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_ACTIVATE");
		} else {
			gdResponse.setError("ERROR_RELATIONCOLLECTION_ACTIVATE");
		}
		return;
	}
	
	
	public void deactivateRelationcollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String relationcollectionid = gdRequest.getParameter("relationcollectionid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.deactivateRelationcollection(relationcollectionid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_DEACTIVATE");
		} else {
			gdResponse.setError("ERROR_RELATIONCOLLECTION_DEACTIVATE");
		}
		return;
	}


	public void getSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		XML xml = action.getSystem(systemid, null, null);
		
		//add the collector statistics of this system
		xml.appendXML(action.getSystemCollectorStatistics(systemid));
		
		DACSystemDataHelper systemhelper = action.getDACSystemDataHelper();
	    Long lFirstcollectorid = systemhelper.getFirstCollectorIdForSystem(systemid);
		
		if (lFirstcollectorid != null && lFirstcollectorid > 0) {
		    String firstcollectorid = String.valueOf(lFirstcollectorid);
			
	    	//getCollector
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
	    	xml.appendXML(daccollectorengine.getCollector(firstcollectorid, null, null, systemid));
		}
		
		gdResponse.appendXML(xml);
	}
	
	

	public void runCollectorSingle(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String collectorid = gdRequest.getParameter("collectorid");
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
		Boolean success = daccollectorengine.startCollectorSingle(collectorid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_RUN");
		} else {
			gdResponse.setError("ERROR_COLLECTOR_RUN");
		}
		return;
	}

	
	
	public void getPolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    			
	    String category = gdRequest.getParameter("category");
    			
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
    			
        //create a DACPolicyEngine
        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
        if (!dacpolicyengine.hasStatusError()) {
            XML xml = action.getPolicypackage(null, category, null, null);
            
            //mark installed packages whose definition has a different version
            xml.getElementStream().forEach(p -> {
                XML test = new XML(p);
                String name = test.findNode("name").getText();
                String cat = test.findNode("category").getText();
                String version = test.findNode("version").getText();
                String importdirectory = Accounts.resourcepath + "policypackages/";
                
                XML definitionxml = action.getPolicypackageDefinition(importdirectory, cat, name);
                String newversion = definitionxml.getValue("version");
                if (!newversion.equalsIgnoreCase(version)) {
                    XML updatexml = new XML("update");
                    updatexml.appendXML(definitionxml);
                    
                    test.appendXML(updatexml);
                }
                
            });
            
                        
            gdResponse.appendXML(xml);
        } else {
			gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }
    }


	
	public void getInstallablePolicypackages(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
        String category = gdRequest.getParameter("category");
                   
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
            
        //create a DACPolicyEngine
        DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
        if (!dacpolicyengine.hasStatusError()) {
			List<String> importdirectories = new ArrayList<String>();
                    
            DACAction action = new DACAction(dacsession);
			importdirectories.add(Accounts.resourcepath + "policypackages/");
                    
            XML xml = action.getInstallablePolicypackages(importdirectories, category, null, null);

            gdResponse.appendXML(xml);
        } else {
			gdResponse.setError("ERROR_POLICYENGINE_NOTREADY");
        }
    }
            


	public void getPolicypackageDefinition(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		String category = gdRequest.getParameter("category");
		String name = gdRequest.getParameter("name");
			
		//path below the resource directory
		String importdirectory = Accounts.resourcepath + "policypackages/";
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
			
		XML xml = action.getPolicypackageDefinition(importdirectory, category, name);
		
		gdResponse.appendXML(xml);
	}
		


	public void deletePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		gdRequest.log.info("...running()");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction action = new DACAction(dacsession);
		
		String policypackageid = gdRequest.getParameter("policypackageid");
		
		gdRequest.log.info("...deleting policypackage with id: " + policypackageid);

		Boolean success = action.deletePolicypackage(policypackageid);
		if (success) {
			gdResponse.setSuccess("SUCCESS_POLICYPACKAGE_DELETE");
		} else {
			gdResponse.setError("ERROR_POLICYPACKAGE_DELETE");
		}
	}


  private static void checkInside(String basedir, String path) throws IOException
  {
    File base = new File(basedir).getCanonicalFile();
    File file = new File(path).getCanonicalFile();
    if (!file.toPath().startsWith(base.toPath()))
      throw new IOException("path outside of " + basedir);
  }
  /**
   * CREATE POLICYPACKAGE FROM FILE
   **/
  public void createPolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    Boolean success = false;
    String message = "";
    String category = gdRequest.getParameter("category");
    String name = gdRequest.getParameter("name");

    String importdirectory = "";
    String policypackagebasepath = Accounts.gdConfig.getParameter("policypackagebasepath", "development");
    if (policypackagebasepath != null && !policypackagebasepath.equalsIgnoreCase(""))
      importdirectory = policypackagebasepath + File.separator + "daccord-" + category + "-policies" + File.separator;
    else
      importdirectory = Accounts.resourcepath + "policypackages/";
    try
    {
      if (policypackagebasepath != null && !policypackagebasepath.equalsIgnoreCase(""))
        checkInside(policypackagebasepath, importdirectory);
      DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
      if (!dacpolicyengine.hasStatusError())
      {
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...creating new policypackage with category: " + category + " and name: " + name);
        XML xmlPolicypackage = action.createPolicypackage(importdirectory, category, name);
        gdRequest.log.info("...created policypackage: " + xmlPolicypackage);
        
        String policypackageid = xmlPolicypackage.getValue("policypackageid");
        gdRequest.log.info("...created policypackageid: " + policypackageid);
        Map<String,Object> mParameters = new HashMap<String,Object>();
        mParameters.put("policyengineid", "1");
        mParameters.put("policypackageid", policypackageid);
        XML xmlPolicies = dacpolicyengine.importPoliciesFromDirectory(importdirectory, category, name, mParameters);
        gdRequest.log.info("...created Policies: " + xmlPolicies);
        action.getPolicyhelper().runPolicies(dacsession, xmlPolicies);
        message = "SUCCESS_POLICYPACKAGE_CREATE";
        success = true;
      }
      else
      {
        message = "ERROR_POLICYENGINE_NOTREADY";
        success = false;
      }      
    }
    catch (Exception e)
    {
      message = "ERROR_POLICYENGINE_NOTREADY";
      e.printStackTrace();
    }
    if (success)
      gdResponse.setSuccess(message);
    else
      gdResponse.setError(message);
  }
  
  /**
   * UPDATE POLICYPACKAGE FROM FILE
   **/
  public void updatePolicypackage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
  {
    gdRequest.log.info("...update Policies: ");
    
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    Boolean success = false;
    String message = "";
    String category = gdRequest.getParameter("category");
    String name = gdRequest.getParameter("name");
    String policyids  = gdRequest.getParameter("policyids");
    String policypackageid = gdRequest.getParameter("policypackageid");
    String[] policyidarr = policyids.split(",");
    
    String importdirectory = Accounts.resourcepath + "policypackages/";
    try
    {
      DACPolicyEngine dacpolicyengine = new DACPolicyEngine(dacsession, "1", null);
      if (!dacpolicyengine.hasStatusError())
      {
        DACAction action = new DACAction(dacsession);
        Map<String,Object> mParameters = new HashMap<String,Object>();
        mParameters.put("policyengineid", "1");
        mParameters.put("policypackageid", policypackageid);
        if (policyidarr != null && policyidarr.length > 0)
        {
          for (int i = 0; i < policyidarr.length; i++)
          {
            dacpolicyengine.importNewPolicyFromDirectory(importdirectory, category, name, policyidarr[i], mParameters);
          }
        }
        dacpolicyengine.updatePoliciesFromDirectory(importdirectory, category, name, mParameters);
        action.updatePolicypackage(importdirectory, category, name);
        message = "SUCCESS_POLICYPACKAGE_UPDATE";
        success = true;        
      }
      else
      {
        message = "ERROR_POLICYENGINE_NOTREADY";
        success = false;
      }      
    }
    catch (Exception e)
    {
      message = "ERROR_POLICYENGINE_NOTREADY";
      e.printStackTrace();
    }
    if (success)
      gdResponse.setSuccess(message);
    else
      gdResponse.setError(message);
  }
  
  /**
   * GET SYSTEMLIST (ActiveDirectoryDomain)
   **/
  public void getADSystems(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    DACAction action = new DACAction(dacsession);
    XML xml = action.getSystem(null, "ActiveDirectoryDomain", null);
    gdResponse.appendXML(xml);
  }
  
  /**
   * GET INTEGRATIONPACKAGE BY SYSTEMTYPE
   **/
  public void getIntegrationpackageBySystemtype(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    String systemtype = gdRequest.getParameter("systemtype");
    String integrationpackageid = DACIntegrationpackage.getIntegrationpackageidBySystemtype(dacsession, systemtype);
    if (integrationpackageid != null && !integrationpackageid.equalsIgnoreCase(""))
    {
      DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, integrationpackageid, null);
      gdResponse.appendXML(integrationpackage.xml(gdSession.getLanguage()));
    }
  }
  
  /**
   * CREATE LDAP COLLECTOR
   **/
   public void createLDAPCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
   {
     DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
  
     Boolean success = false;
     String message = "";
     String collectorengineid = "1";
     String systemid = gdRequest.getParameter("systemid");
     String name = gdRequest.getParameter("name");
     String description = gdRequest.getParameter("description");
     String connectorname = gdRequest.getParameter("connectorname");
     gdRequest.log.info("...connectorname: " + connectorname);
     String ldaptype = gdRequest.getParameter("ldaptype");
     gdRequest.log.info("...ldaptype: " + ldaptype);
     String ldapuser = gdRequest.getParameter("ldapuser");
     gdRequest.log.info("...ldapuser: " + ldapuser);
     String ldappassword = gdRequest.getParameter("ldappassword");
     if (ldappassword != null) { gdRequest.log.info("...ldappassword successfully read."); }
     String ldaphost = gdRequest.getParameter("ldaphost");
     gdRequest.log.info("...ldaphost: " + ldaphost);
     String ldapssl = gdRequest.getParameter("ldapssl");
     gdRequest.log.info("...ldapssl: " + ldapssl);
     String ldapport = gdRequest.getParameter("ldapport");
     gdRequest.log.info("...ldapport: " + ldapport);
     String ldaptimeout = gdRequest.getParameter("ldaptimeout");
     gdRequest.log.info("...ldaptimeout: " + ldaptimeout);
     String variant = gdRequest.getParameter("variant");
     gdRequest.log.info("...variant: " + variant);
     String previouscollectorid = gdRequest.getParameter("previouscollectorid");
     gdRequest.log.info("...previouscollectorid: "+ previouscollectorid);
     String schedule = gdRequest.getParameter("schedule");
     gdRequest.log.info("...schedule: "+ schedule);
     String status = "notscheduled";
     if (schedule != null && !schedule.equals("") && !schedule.equals("notscheduled")) { status = "scheduled"; }
     String loglevel = gdRequest.getParameter("loglevel");
     gdRequest.log.info("...loglevel: "+ loglevel);
     String templateid = gdRequest.getParameter("templateid");
     gdRequest.log.info("...templateid: "+ templateid);
     
     /* TODO: find better solution */
     try { ldappassword = Encryption.encrypt(ldappassword, Accounts.gdConfig.getParameter("decryptionhash"));} catch (Exception e){};
     
     try
     {
       if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0")))
         schedule = "";
       
       try
       {
         DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
         if (daccollectorengine.isReady())
         {
           /* check if collector exists */
           XML foundcollectors = daccollectorengine.getCollector(null, name, null, null);
           gdRequest.log.info("...foundcollectors: "+ foundcollectors);
           if (foundcollectors != null && foundcollectors.hasNodes())
             message = "ERROR_COLLECTOR_EXISTS";
           else
           {
             /* FIND CONNECOTR BY NAME */
             XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
             if (xmlConnector != null && xmlConnector.hasNodes())
             {
               String connectorid = xmlConnector.getFirstChild().getValue("connectorid");
               gdRequest.log.info("...connectorid: "+ connectorid);
               gdRequest.log.info("...templateid: "+ templateid);
               Map<String,Object> mParameters = new HashMap<String,Object>();
               mParameters.put("name", name);
               mParameters.put("description", description);
               mParameters.put("systemid", systemid);
               mParameters.put("collectorengineid", collectorengineid);
               mParameters.put("collectorname",name);
               mParameters.put("collectordescription",description);
               mParameters.put("connectorid",connectorid);
               mParameters.put("ldaptype", ldaptype);
               mParameters.put("ldaphost", ldaphost);
               mParameters.put("ldapssl", ldapssl);
               mParameters.put("ldapport", ldapport);
               mParameters.put("ldapuser", ldapuser);
               mParameters.put("ldappassword", ldappassword);
               mParameters.put("ldaptimeout", ldaptimeout);
               mParameters.put("schedule", schedule);
               mParameters.put("status", status);
               mParameters.put("previouscollectorid", previouscollectorid);
               mParameters.put("loglevel", loglevel);
               String templatedirectory = Accounts.resourcepath + "database" + File.separator;
               String parameterfile = templatedirectory + "CREATE_" + templateid +"V210.parameter";
               String collectorfile = templatedirectory + "CREATE_" + templateid +"_collectorV210.neo4j";
               checkInside(templatedirectory, parameterfile);
               checkInside(templatedirectory, collectorfile);
               try (InputStream input = new FileInputStream(parameterfile))
               {
                 Properties prop = new Properties();
                 prop.load(input);
                 prop.forEach((key,value) -> 
                 {
                   String skey = (String)key;
                   if (!mParameters.containsKey(skey))
                     mParameters.put(skey, value);
                 });
               } catch (IOException ex) {throw new Exception (message);}
               
               XML xmlCollector = daccollectorengine.importCollectorFromFile(null, collectorfile, mParameters);
               if (xmlCollector != null && xmlCollector.hasNodes())
               {
                 gdRequest.log.info("...created Collector: " + xmlCollector.getFirstChild());
                 /* CHANGE COLLECTOR SERIES IF VARIANT = 'collector' */
                 if (variant.equalsIgnoreCase("collector"))
                 {
                   /* Set Collectorseriesid and modify Collector */
                   String collectorid = xmlCollector.getFirstChild().getValue("collectorid");
                   if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
                   {
                     throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
                   }
                 }
                 success = true;
                 gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
               }
               else
                 throw new DACException("ERROR_COLLECTOR_IMPORT");
             }
             else
               throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
           }
         }
         else
           throw new DACException("ERROR_CE_NOTREADY");
       }
       catch (DACException e)
       {
         throw new Exception (e.getLocalizedMessage());
       }
     }
     catch (Exception e)
     {
       gdResponse.setError(e.getLocalizedMessage());
     }
     gdResponse.setXMLLogFilter("//parameters");
     if (success)
       gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
     else
        gdResponse.setError(message);
     gdResponse.setXMLLogFilter("//parameters");      
   }

  /**
   * MODIFY JDBC COLLECTOR
   **/
  public void modifyJDBCCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    String collectorid = gdRequest.getParameter("collectorid");
    String collectorengineid = "1";
    String name = gdRequest.getParameter("name");
    String description = gdRequest.getParameter("description");
    String dbdriver = gdRequest.getParameter("dbdriver");
    gdRequest.log.info("...dbdriver: " + dbdriver);
    String dburl = gdRequest.getParameter("dburl");
    gdRequest.log.info("...dburl: " + dburl);
    String dbuser = gdRequest.getParameter("dbuser");
    gdRequest.log.info("...dbuser: " + dbuser);
    String dbpassword = gdRequest.getParameter("dbpassword");
    if (dbpassword != null) { gdRequest.log.info("...dbpassword successfully read."); }
    String dbpassword_old = gdRequest.getParameter("dbpassword-old");
    if (dbpassword_old != null) { gdRequest.log.info("...dbpassword_old successfully read."); }
    String variant = gdRequest.getParameter("variant");
    gdRequest.log.info("...variant: " + variant);
    String previouscollectorid = gdRequest.getParameter("previouscollectorid");
    gdRequest.log.info("...previouscollectorid: "+ previouscollectorid);
    String schedule = gdRequest.getParameter("schedule");
    gdRequest.log.info("...schedule: "+ schedule);
    String loglevel = gdRequest.getParameter("loglevel");
    gdRequest.log.info("...loglevel: "+ loglevel);
    String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
    gdRequest.log.info("...historymaxnumberofdays: "+ historymaxnumberofdays);
    String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
    gdRequest.log.info("...statisticmaxnumberofdays: "+ statisticmaxnumberofdays);
    
    /* TODO: find better solution */
    if (dbpassword != null && !dbpassword.equalsIgnoreCase(""))
      try { dbpassword = Encryption.encrypt(dbpassword, Accounts.gdConfig.getParameter("decryptionhash"));} catch (Exception e){}
    else
      dbpassword = dbpassword_old;
    try
    {
      if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0")))
        schedule = "";
      
      try
      {
        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
        if (daccollectorengine.isReady())
        {
          XML xmlParameters = new XML("parameters");
          xmlParameters.appendNode("dbdriver", dbdriver);
          xmlParameters.appendNode("dburl", dburl);
          xmlParameters.appendNode("dbuser", dbuser);
          xmlParameters.appendNode("dbpassword", dbpassword);
          if (daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
          {
            if (variant.equalsIgnoreCase("collector"))
            {
              if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
              {
                throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
              }
            }
          }
          else
            throw new DACException("ERROR_COLLECTOR_MODIFY");
        }
        else
          throw new DACException("ERROR_CE_NOTREADY");
      }
      catch (DACException e)
      {
        throw new Exception (e.getLocalizedMessage());
      }
      gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
    }
    catch (Exception e)
    {
      gdResponse.setError(e.getLocalizedMessage());
    }
    gdResponse.setXMLLogFilter("//parameters");      
  }

  /*
 * Page handler whose public methods each take a request, session and response. They read form
 * parameters and update a collector through the collector engine. Both methods report success or
 * failure only through gdResponse and never throw.
 */


	/**
	 * Updates a collector that runs a named Java class. The class name plus up to 15 plain and 5
	 * password parameters are stored as a "parameters" XML document. Missing plain parameters are
	 * passed on as null.
	 */
	public void modifyJAVACollector (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String collectorid = gdRequest.getParameter("collectorid");
		// Engine id is fixed at "1", so every collector handled here is modified on that engine
		// regardless of the request.
		String collectorengineid = "1";

		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		// Plain parameters are logged with their values. Password parameters below log only that
		// they were present, never the value.
		String classname = gdRequest.getParameter("classname"); gdRequest.log.info("...classname: "+classname);

		String gp_param1 = gdRequest.getParameter("gp_param1"); gdRequest.log.info("...gp_param1: "+gp_param1);
		String gp_param2 = gdRequest.getParameter("gp_param2"); gdRequest.log.info("...gp_param2: "+gp_param2);
		String gp_param3 = gdRequest.getParameter("gp_param3"); gdRequest.log.info("...gp_param3: "+gp_param3);
		String gp_param4 = gdRequest.getParameter("gp_param4"); gdRequest.log.info("...gp_param4: "+gp_param4);
		String gp_param5 = gdRequest.getParameter("gp_param5"); gdRequest.log.info("...gp_param5: "+gp_param5);
		String gp_param6 = gdRequest.getParameter("gp_param6"); gdRequest.log.info("...gp_param6: "+gp_param6);
		String gp_param7 = gdRequest.getParameter("gp_param7"); gdRequest.log.info("...gp_param7: "+gp_param7);
		String gp_param8 = gdRequest.getParameter("gp_param8"); gdRequest.log.info("...gp_param8: "+gp_param8);
		String gp_param9 = gdRequest.getParameter("gp_param9"); gdRequest.log.info("...gp_param9: "+gp_param9);
		String gp_param10 = gdRequest.getParameter("gp_param10"); gdRequest.log.info("...gp_param10: "+gp_param10);
		String gp_param11 = gdRequest.getParameter("gp_param11"); gdRequest.log.info("...gp_param11: "+gp_param11);
		String gp_param12 = gdRequest.getParameter("gp_param12"); gdRequest.log.info("...gp_param12: "+gp_param12);
		String gp_param13 = gdRequest.getParameter("gp_param13"); gdRequest.log.info("...gp_param13: "+gp_param13);
		String gp_param14 = gdRequest.getParameter("gp_param14"); gdRequest.log.info("...gp_param14: "+gp_param14);
		String gp_param15 = gdRequest.getParameter("gp_param15"); gdRequest.log.info("...gp_param15: "+gp_param15);

		// Each password field comes with a "-old" counterpart holding the currently stored value.
		// It is used when the user leaves the new field blank.
		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1"); if (gp_pwparam1!=null) gdRequest.log.info("...gp_pwparam1 successfully read.");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old"); if (gp_pwparam1_old!=null) gdRequest.log.info("...gp_pwparam1_old successfully read.");
		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2"); if (gp_pwparam2!=null) gdRequest.log.info("...gp_pwparam2 successfully read.");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old"); if (gp_pwparam2_old!=null) gdRequest.log.info("...gp_pwparam2_old successfully read.");
		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3"); if (gp_pwparam3!=null) gdRequest.log.info("...gp_pwparam3 successfully read.");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old"); if (gp_pwparam3_old!=null) gdRequest.log.info("...gp_pwparam3_old successfully read.");
		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4"); if (gp_pwparam4!=null) gdRequest.log.info("...gp_pwparam4 successfully read.");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old"); if (gp_pwparam4_old!=null) gdRequest.log.info("...gp_pwparam4_old successfully read.");
		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5"); if (gp_pwparam5!=null) gdRequest.log.info("...gp_pwparam5 successfully read.");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old"); if (gp_pwparam5_old!=null) gdRequest.log.info("...gp_pwparam5_old successfully read.");
		String variant = gdRequest.getParameter("variant"); gdRequest.log.info("...variant: "+variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid"); gdRequest.log.info("...previouscollectorid: "+previouscollectorid);

		String schedule = gdRequest.getParameter("schedule"); gdRequest.log.info("...schedule: "+schedule);
		String loglevel = gdRequest.getParameter("loglevel"); gdRequest.log.info("...loglevel: "+loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays"); gdRequest.log.info("...historymaxnumberofdays: "+historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays"); gdRequest.log.info("...statisticmaxnumberofdays: "+statisticmaxnumberofdays);

		// Holds the last encryption failure across all five password fields. If several fail,
		// earlier exceptions are overwritten.
		Exception encryptionError = null;

		// A non-empty new password is encrypted with the configured "decryptionhash" value before
		// storage. A null or empty one means "unchanged", so the value from the "-old" field is
		// kept instead, exactly as the client sent it. That value is not encrypted again here, and
		// if the "-old" field is also absent the node receives null.
		if ((gp_pwparam1!=null) && (!gp_pwparam1.equalsIgnoreCase("")))
		{
			try { gp_pwparam1 = Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam1 = gp_pwparam1_old;

		if ((gp_pwparam2!=null) && (!gp_pwparam2.equalsIgnoreCase("")))
		{
			try { gp_pwparam2 = Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam2 = gp_pwparam2_old;

		if ((gp_pwparam3!=null) && (!gp_pwparam3.equalsIgnoreCase("")))
		{
			try { gp_pwparam3 = Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam3 = gp_pwparam3_old;

		if ((gp_pwparam4!=null) && (!gp_pwparam4.equalsIgnoreCase("")))
		{
			try { gp_pwparam4 = Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam4 = gp_pwparam4_old;

		if ((gp_pwparam5!=null) && (!gp_pwparam5.equalsIgnoreCase("")))
		{
			try { gp_pwparam5 = Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam5 = gp_pwparam5_old;

		try
		{
			// Encryption failures are caught per field so every field is processed first, then
			// only the last recorded error is rethrown here. Nothing is sent to the collector
			// engine if any password failed to encrypt, and its message ends up in the error
			// response.
			if (encryptionError != null) throw encryptionError;

			// variant is dereferenced without a null check, so a request without "variant" raises
			// a NullPointerException. The outer catch turns it into an error response. For the
			// "schedule" variant, a missing schedule or the all-zero "0 0 0 0 0" expression is
			// stored as an empty string. The match is case-insensitive.
			if ((variant.equalsIgnoreCase("schedule"))&&
				((schedule==null)||(schedule.equalsIgnoreCase("0 0 0 0 0"))))
				schedule = "";

			try
			{
				// The engine must report ready before any change is attempted. Otherwise the
				// request fails with ERROR_CE_NOTREADY and the collector is left untouched.
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

				// Node names here must match the request parameter names, since the same gp_paramN
				// and gp_pwparamN keys identify the values on both sides.
				XML xmlParameters = new XML("parameters");

					xmlParameters.appendNode("classname", classname);

					xmlParameters.appendNode("gp_param1", gp_param1);
					xmlParameters.appendNode("gp_param2", gp_param2);
					xmlParameters.appendNode("gp_param3", gp_param3);
					xmlParameters.appendNode("gp_param4", gp_param4);
					xmlParameters.appendNode("gp_param5", gp_param5);
					xmlParameters.appendNode("gp_param6", gp_param6);
					xmlParameters.appendNode("gp_param7", gp_param7);
					xmlParameters.appendNode("gp_param8", gp_param8);
					xmlParameters.appendNode("gp_param9", gp_param9);
					xmlParameters.appendNode("gp_param10", gp_param10);
					xmlParameters.appendNode("gp_param11", gp_param11);
					xmlParameters.appendNode("gp_param12", gp_param12);
					xmlParameters.appendNode("gp_param13", gp_param13);
					xmlParameters.appendNode("gp_param14", gp_param14);
					xmlParameters.appendNode("gp_param15", gp_param15);

					xmlParameters.appendNode("gp_pwparam1", gp_pwparam1);
					xmlParameters.appendNode("gp_pwparam2", gp_pwparam2);
					xmlParameters.appendNode("gp_pwparam3", gp_pwparam3);
					xmlParameters.appendNode("gp_pwparam4", gp_pwparam4);
					xmlParameters.appendNode("gp_pwparam5", gp_pwparam5);

				// Schedule, log level and retention day counts are passed through as raw strings,
				// without parsing or range checks in this method.
				if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
					throw new DACException("ERROR_COLLECTOR_MODIFY");
				else
				{
					// The series link to previouscollectorid is updated only for the "collector"
					// variant, and only after modifyCollector succeeded. If the series update
					// fails, the collector itself has already been modified and that change is not
					// rolled back.
					if (variant.equalsIgnoreCase("collector"))
					{
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
					}
				}
			}
			catch (DACException e) { throw new Exception(e.getLocalizedMessage()); }

			gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
		}
		catch (Exception e) { gdResponse.setError(e.getLocalizedMessage()); }

		// This runs on both the success and error paths, after the response status has been set.
		gdResponse.setXMLLogFilter("//parameters");
	}

	/**
	 * Same flow as modifyJAVACollector, except no "classname" parameter is read or stored. The XML
	 * therefore holds only the 15 plain and 5 password parameters. Any change to the password,
	 * schedule or series handling should be made in both methods to keep them consistent.
	 */
	public void modifyScriptCollector (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String collectorid = gdRequest.getParameter("collectorid");
		String collectorengineid = "1";

		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");

		String gp_param1 = gdRequest.getParameter("gp_param1"); gdRequest.log.info("...gp_param1: "+gp_param1);
		String gp_param2 = gdRequest.getParameter("gp_param2"); gdRequest.log.info("...gp_param2: "+gp_param2);
		String gp_param3 = gdRequest.getParameter("gp_param3"); gdRequest.log.info("...gp_param3: "+gp_param3);
		String gp_param4 = gdRequest.getParameter("gp_param4"); gdRequest.log.info("...gp_param4: "+gp_param4);
		String gp_param5 = gdRequest.getParameter("gp_param5"); gdRequest.log.info("...gp_param5: "+gp_param5);
		String gp_param6 = gdRequest.getParameter("gp_param6"); gdRequest.log.info("...gp_param6: "+gp_param6);
		String gp_param7 = gdRequest.getParameter("gp_param7"); gdRequest.log.info("...gp_param7: "+gp_param7);
		String gp_param8 = gdRequest.getParameter("gp_param8"); gdRequest.log.info("...gp_param8: "+gp_param8);
		String gp_param9 = gdRequest.getParameter("gp_param9"); gdRequest.log.info("...gp_param9: "+gp_param9);
		String gp_param10 = gdRequest.getParameter("gp_param10"); gdRequest.log.info("...gp_param10: "+gp_param10);
		String gp_param11 = gdRequest.getParameter("gp_param11"); gdRequest.log.info("...gp_param11: "+gp_param11);
		String gp_param12 = gdRequest.getParameter("gp_param12"); gdRequest.log.info("...gp_param12: "+gp_param12);
		String gp_param13 = gdRequest.getParameter("gp_param13"); gdRequest.log.info("...gp_param13: "+gp_param13);
		String gp_param14 = gdRequest.getParameter("gp_param14"); gdRequest.log.info("...gp_param14: "+gp_param14);
		String gp_param15 = gdRequest.getParameter("gp_param15"); gdRequest.log.info("...gp_param15: "+gp_param15);

		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1"); if (gp_pwparam1!=null) gdRequest.log.info("...gp_pwparam1 successfully read.");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old"); if (gp_pwparam1_old!=null) gdRequest.log.info("...gp_pwparam1_old successfully read.");
		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2"); if (gp_pwparam2!=null) gdRequest.log.info("...gp_pwparam2 successfully read.");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old"); if (gp_pwparam2_old!=null) gdRequest.log.info("...gp_pwparam2_old successfully read.");
		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3"); if (gp_pwparam3!=null) gdRequest.log.info("...gp_pwparam3 successfully read.");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old"); if (gp_pwparam3_old!=null) gdRequest.log.info("...gp_pwparam3_old successfully read.");
		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4"); if (gp_pwparam4!=null) gdRequest.log.info("...gp_pwparam4 successfully read.");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old"); if (gp_pwparam4_old!=null) gdRequest.log.info("...gp_pwparam4_old successfully read.");
		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5"); if (gp_pwparam5!=null) gdRequest.log.info("...gp_pwparam5 successfully read.");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old"); if (gp_pwparam5_old!=null) gdRequest.log.info("...gp_pwparam5_old successfully read.");
		String variant = gdRequest.getParameter("variant"); gdRequest.log.info("...variant: "+variant);
        String previouscollectorid = gdRequest.getParameter("previouscollectorid"); gdRequest.log.info("...previouscollectorid: "+previouscollectorid);

		String schedule = gdRequest.getParameter("schedule"); gdRequest.log.info("...schedule: "+schedule);
		String loglevel = gdRequest.getParameter("loglevel"); gdRequest.log.info("...loglevel: "+loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays"); gdRequest.log.info("...historymaxnumberofdays: "+historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays"); gdRequest.log.info("...statisticmaxnumberofdays: "+statisticmaxnumberofdays);

		Exception encryptionError = null;

		if ((gp_pwparam1!=null) && (!gp_pwparam1.equalsIgnoreCase("")))
		{
			try { gp_pwparam1 = Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam1 = gp_pwparam1_old;

		if ((gp_pwparam2!=null) && (!gp_pwparam2.equalsIgnoreCase("")))
		{
			try { gp_pwparam2 = Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam2 = gp_pwparam2_old;

		if ((gp_pwparam3!=null) && (!gp_pwparam3.equalsIgnoreCase("")))
		{
			try { gp_pwparam3 = Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam3 = gp_pwparam3_old;

		if ((gp_pwparam4!=null) && (!gp_pwparam4.equalsIgnoreCase("")))
		{
			try { gp_pwparam4 = Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam4 = gp_pwparam4_old;

		if ((gp_pwparam5!=null) && (!gp_pwparam5.equalsIgnoreCase("")))
		{
			try { gp_pwparam5 = Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam5 = gp_pwparam5_old;

		try
		{
			// As in modifyJAVACollector, an encryption failure aborts before the engine is
			// contacted. Only the last failure is reported.
			if (encryptionError != null) throw encryptionError;

			// A missing "variant" parameter causes a NullPointerException here, which becomes an
			// error response. An all-zero or absent schedule is cleared to an empty string for the
			// "schedule" variant.
			if ((variant.equalsIgnoreCase("schedule"))&&
				((schedule==null)||(schedule.equalsIgnoreCase("0 0 0 0 0"))))
				schedule = "";

			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

				XML xmlParameters = new XML("parameters");

					xmlParameters.appendNode("gp_param1", gp_param1);
					xmlParameters.appendNode("gp_param2", gp_param2);
					xmlParameters.appendNode("gp_param3", gp_param3);
					xmlParameters.appendNode("gp_param4", gp_param4);
					xmlParameters.appendNode("gp_param5", gp_param5);
					xmlParameters.appendNode("gp_param6", gp_param6);
					xmlParameters.appendNode("gp_param7", gp_param7);
					xmlParameters.appendNode("gp_param8", gp_param8);
					xmlParameters.appendNode("gp_param9", gp_param9);
					xmlParameters.appendNode("gp_param10", gp_param10);
					xmlParameters.appendNode("gp_param11", gp_param11);
					xmlParameters.appendNode("gp_param12", gp_param12);
					xmlParameters.appendNode("gp_param13", gp_param13);
					xmlParameters.appendNode("gp_param14", gp_param14);
					xmlParameters.appendNode("gp_param15", gp_param15);

					xmlParameters.appendNode("gp_pwparam1", gp_pwparam1);
					xmlParameters.appendNode("gp_pwparam2", gp_pwparam2);
					xmlParameters.appendNode("gp_pwparam3", gp_pwparam3);
					xmlParameters.appendNode("gp_pwparam4", gp_pwparam4);
					xmlParameters.appendNode("gp_pwparam5", gp_pwparam5);

				if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
					throw new DACException("ERROR_COLLECTOR_MODIFY");
				else
				{
					// The series is relinked only for the "collector" variant, after the collector
					// update has already been applied.
					if (variant.equalsIgnoreCase("collector"))
					{
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
					}
				}
			}
			catch (DACException e) { throw new Exception(e.getLocalizedMessage()); }

			gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
		}
		catch (Exception e) { gdResponse.setError(e.getLocalizedMessage()); }

		gdResponse.setXMLLogFilter("//parameters");
	}

  /*
 * Handles the configuration page input.  
 */


	/**
	* Modify the Collector with the given parameters (CSV).
	* 
	* @param gdRequest The incomming GadgetRequest object
	* @param gdSession The GadgetSession
	* @param gdResponse The response
	*/
	public void modifyCSVCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// get the DAC Session 
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
				
		String collectorid = gdRequest.getParameter("collectorid");
		String collectorengineid = "1";
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		// Collector Series fields
		String variant = gdRequest.getParameter("variant"); //schedule|collector
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
		gdRequest.log.info("...historymaxnumberofdays: " + historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
		gdRequest.log.info("...statisticmaxnumberofdays: " + statisticmaxnumberofdays);

		try {
			
			// A null variant throws NullPointerException here, which the outer catch turns into an
			// error response. An all-zero schedule "0 0 0 0 0" or a missing one is sent as an
			// empty string, which clears the schedule.
			if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0"))) {
				// delete the schedule
				schedule = "";
			}

			try {				
				
				// connect to the Collector Engine
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				
				if (!daccollectorengine.isReady())
				{
					throw new DACException("ERROR_CE_NOTREADY");
				}
				
				// get collectors
				XML currentcollector = daccollectorengine.getCollector(collectorid, null, null, null);
				XML foundcollectors = null;
				// The name-availability lookup runs only when the collector exists and its name is
				// being changed; keeping the same name never collides with itself.
				if (currentcollector != null && !currentcollector.getFirstChild().getValue("name").equalsIgnoreCase(name))
				{
					// check if the name is still available
					foundcollectors = daccollectorengine.getCollector(null, name, null, null);
				}
				// Any collector already carrying the new name blocks the update; nothing is
				// modified in that case and no success is set.
				if (foundcollectors != null && foundcollectors.hasNodes())
				{
					gdResponse.setError("ERROR_COLLECTOR_EXISTS");
				}
				else 
				{
					// NO parameters here!
					XML xmlParameters = new XML("parameters");
		        	
					// The CSV variant always sends an empty parameters element, so any stored
					// connector parameters are replaced by none.
					if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
					{
						throw new DACException("ERROR_COLLECTOR_MODIFY");										
					}
					
					// modify the collectorseries
					if (variant.equalsIgnoreCase("collector"))
					{
						// The series link is updated only after the collector itself was modified,
						// so a failure here leaves the collector changes in place.
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
						{
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");										
						}
					}
					gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
				}
			} catch(DACException e) {
				// DACException is rewrapped so that every failure ends in the single outer catch,
				// which reports only the message text.
				throw new Exception(e.getLocalizedMessage());
			}
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}				
		// The log filter is set on every path, success or error.
		gdResponse.setXMLLogFilter("//parameters");
	}
	
	/**
	* Modify the Collector with the given parameters (LDAP).
	* 
	* @param gdRequest The incomming GadgetRequest object
	* @param gdSession The GadgetSession
	* @param gdResponse The response
	*/
	public void modifyLDAPCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		// get the DAC Session 
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
				
		String collectorid = gdRequest.getParameter("collectorid");
		String collectorengineid = "1";
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		
		// LDAP fields
		String ldaptype = gdRequest.getParameter("ldaptype");
		gdRequest.log.info("...ldaptype: " + ldaptype);
		String ldapuser = gdRequest.getParameter("ldapuser");
		gdRequest.log.info("...ldapuser: " + ldapuser);
		String ldappassword = gdRequest.getParameter("ldappassword");
		// The password itself is never logged, only whether it arrived.
		if (ldappassword!=null)
		{
			gdRequest.log.info("...ldappassword successfully read.");
		}
		String ldappassword_old = gdRequest.getParameter("ldappassword-old");
		if (ldappassword_old!=null)
		{
			gdRequest.log.info("...ldappassword_old successfully read.");
		}
		String ldaphost = gdRequest.getParameter("ldaphost");
		gdRequest.log.info("...ldaphost: " + ldaphost);
		String ldapssl = gdRequest.getParameter("ldapssl");
		gdRequest.log.info("...ldapssl: " + ldapssl);
		String ldapport = gdRequest.getParameter("ldapport");
		gdRequest.log.info("...ldapport: " + ldapport);
		String ldaptimeout = gdRequest.getParameter("ldaptimeout");
		gdRequest.log.info("...ldaptimeout: " + ldaptimeout);
		String ldappagedresults = gdRequest.getParameter("ldappagedresults");
		gdRequest.log.info("...ldappagedresults: " + ldappagedresults);
		
		// Collector Series fields
		String variant = gdRequest.getParameter("variant"); //schedule|collector
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays");
		gdRequest.log.info("...historymaxnumberofdays: " + historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays");
		gdRequest.log.info("...statisticmaxnumberofdays: " + statisticmaxnumberofdays);
		
		// encrypt the password if it was changed
		if (ldappassword != null && !ldappassword.equalsIgnoreCase(""))
		{
			try {			
				// If encryption fails the exception is swallowed and the plain password stays in
				// ldappassword and is stored as entered.
				ldappassword=Encryption.encrypt(ldappassword, Accounts.gdConfig.getParameter("decryptionhash"));
			}
			catch (Exception e)
			{
			}
			
		} else {
			ldappassword=ldappassword_old;
		}

		try {
			
			// A null variant throws NullPointerException here and ends as an error response; a
			// missing or all-zero schedule becomes an empty string, which clears the schedule.
			if (variant.equalsIgnoreCase("schedule") && (schedule == null || schedule.equalsIgnoreCase("0 0 0 0 0"))) {
				// delete the schedule
				schedule = "";
			}

			try {				
				
				// connect to the Collector Engine
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				
				if (!daccollectorengine.isReady())
				{
					throw new DACException("ERROR_CE_NOTREADY");
				}
				
				// The password node carries the encrypted new value or the unchanged old value,
				// never a freshly entered plain value unless encryption failed.
				XML xmlParameters = new XML("parameters");
				xmlParameters.appendNode("ldaptype", ldaptype);
				xmlParameters.appendNode("ldaphost", ldaphost);
				xmlParameters.appendNode("ssl", ldapssl);
				xmlParameters.appendNode("ldapport", ldapport);
				xmlParameters.appendNode("ldapuser", ldapuser);
				xmlParameters.appendNode("ldappassword", ldappassword);
				xmlParameters.appendNode("ldaptimeout", ldaptimeout);
				xmlParameters.appendNode("ldappagedresults", ldappagedresults);
	        	
				// Unlike the CSV variant, no duplicate-name check is made before modifying.
				if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
				{
					throw new DACException("ERROR_COLLECTOR_MODIFY");										
				}

				// modify the collectorseries
				if (variant.equalsIgnoreCase("collector"))
				{
					if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
					{
						throw new DACException("ERROR_COLLECTORSERIES_MODIFY");										
					}
				}
			} catch(DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			// Success is set only when neither the collector nor the series update threw.
			gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}				
		gdResponse.setXMLLogFilter("//parameters");
	}	
	
	/**
	* check the connection for the defined attributes
	* 
	* @param gdRequest  the incoming GadgetRequest
	* @param gdSession  the GadgetSession used
	* @param gdResponse  the response
	* @throws DACSessionException on a session error
	* @throws DACException if the connector cannot be found
	*/
	public void checkLDAPConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACSessionException, DACException 
	{
		
		// Unlike the modify methods, errors here are not caught; DACSessionException and
		// DACException propagate to the caller.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get the connectorid/name to get the settings
		String connectorid = gdRequest.getParameter("connectorid");
		String connectorname = "LDAP";
		// Without an explicit connectorid the connector is looked up by name, e.g. "LDAP" becomes
		// "LDAPConnector", and the first match is used.
		if (connectorid == null || connectorid.equals(""))
		{
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
			if (xmlConnector != null && xmlConnector.hasNodes())
			{
				connectorid = xmlConnector.getFirstChild().getValue("connectorid");
				gdRequest.log.info("...connectorid: " + connectorid);				
			}
			else
			{
				// No connector found means no check is made and no response status is set here.
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
			}
		}
		
		// LDAP Connector fields
		String ldaptype = gdRequest.getParameter("ldaptype");
		gdRequest.log.info("...ldaptype: " + ldaptype);
		String ldapuser = gdRequest.getParameter("ldapuser");
		gdRequest.log.info("...ldapuser: " + ldapuser);
		String ldappassword = gdRequest.getParameter("ldappassword");
		if (ldappassword!=null)
		{
			gdRequest.log.info("...ldappassword successfully read.");
		}
		String ldappassword_old = gdRequest.getParameter("ldappassword-old");
		if (ldappassword_old!=null)
		{
			gdRequest.log.info("...ldappassword_old successfully read.");
		}
		String ldaphost = gdRequest.getParameter("ldaphost");
		gdRequest.log.info("...ldaphost: " + ldaphost);
		String ldapssl = gdRequest.getParameter("ldapssl");
		gdRequest.log.info("...ldapssl: " + ldapssl);
		String ldapport = gdRequest.getParameter("ldapport");
		gdRequest.log.info("...ldapport: " + ldapport);
		String ldaptimeout = gdRequest.getParameter("ldaptimeout");
		gdRequest.log.info("...ldaptimeout: " + ldaptimeout);
		
		// encrypt the password if it was changed
		if (ldappassword != null && !ldappassword.equalsIgnoreCase(""))
		{
			try {			
				ldappassword=Encryption.encrypt(ldappassword, Accounts.gdConfig.getParameter("decryptionhash"));
			}
			catch (Exception e)
			{
				// On failure the plain password is kept and still sent to the connection check.
				gdRequest.log.error("Failed to encrypt password", e);
			}
			
		} else {
			ldappassword=ldappassword_old;
		}

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendXML(getParameterXML("ldaptype", ldaptype));
		xmlParameters.appendXML(getParameterXML("ldaphost", ldaphost));
		xmlParameters.appendXML(getParameterXML("ldapssl", ldapssl));
		xmlParameters.appendXML(getParameterXML("ldapport", ldapport));
		xmlParameters.appendXML(getParameterXML("ldapuser", ldapuser));
		xmlParameters.appendXML(getParameterXML("ldaptimeout", ldaptimeout));
		// The password goes in as an encrypted parameter, unlike the plain fields above;
		// paged-results is not part of the check.
		xmlParameters.appendXML(getEncryptedParameterXML("ldappassword", ldappassword));
      		
		DACConnector connector = new DACConnector(dacsession, connectorid);
		
		// now check the connection
		XML xmlResponse = connector.checkConnection(xmlParameters);
		
		// A missing "connected" value would throw NullPointerException; only the exact text
		// "true", ignoring case, counts as connected.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true"))
		{
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			// On failure the full check result is returned to the client as well as the error code
			// with its first subject.
			gdResponse.appendXML(xmlResponse);
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}		
	}
	
	/**
	* check the connection for the defined attributes
	* 
	* @param gdRequest  the incoming GadgetRequest
	* @param gdSession  the GadgetSession used
	* @param gdResponse  the response
	* @throws DACSessionException on a session error
	* @throws DACException if the connector cannot be found
	*/
	public void checkJDBCConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACSessionException, DACException 
	{
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get the connectorid/name to get the settings
		String connectorid = gdRequest.getParameter("connectorid");
		String connectorname = "JDBC";
		// As with LDAP, "JDBC" resolves to "JDBCConnector" when no connectorid is given.
		if (connectorid == null || connectorid.equals(""))
		{
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
			if (xmlConnector != null && xmlConnector.hasNodes())
			{
				connectorid = xmlConnector.getFirstChild().getValue("connectorid");
				gdRequest.log.info("...connectorid: " + connectorid);				
			}
			else
			{
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
			}
		}
		
		// JDBC Connector fields
		String dbdriver = gdRequest.getParameter("dbdriver");
		gdRequest.log.info("...dbdriver: " + dbdriver);
		String dburl = gdRequest.getParameter("dburl");
		gdRequest.log.info("...dburl: " + dburl);
		String dbuser = gdRequest.getParameter("dbuser");
		gdRequest.log.info("...dbuser: " + dbuser);
		String dbpassword = gdRequest.getParameter("dbpassword");
		if (dbpassword!=null)
		{
			gdRequest.log.info("...dbpassword successfully read.");
		}
		String dbpassword_old = gdRequest.getParameter("dbpassword-old");
		if (dbpassword_old!=null)
		{
			gdRequest.log.info("...dbpassword_old successfully read.");
		}
		
		// encrypt the password if it was changed
		if (dbpassword != null && !dbpassword.equalsIgnoreCase(""))
		{
			try {			
				dbpassword=Encryption.encrypt(dbpassword, Accounts.gdConfig.getParameter("decryptionhash"));
			}
			catch (Exception e)
			{
				// If encryption fails the plain password is still sent to the check.
				gdRequest.log.error("Failed to encrypt password", e);
			}
			
		} else {
			dbpassword=dbpassword_old;
		}

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendXML(getParameterXML("dbdriver", dbdriver));
		xmlParameters.appendXML(getParameterXML("dburl", dburl));
		xmlParameters.appendXML(getParameterXML("dbuser", dbuser));
		xmlParameters.appendXML(getEncryptedParameterXML("dbpassword", dbpassword));
      		
		DACConnector connector = new DACConnector(dacsession, connectorid);
		
		// now check the connection
		XML xmlResponse = connector.checkConnection(xmlParameters);
		
		// Only a "connected" value equal to "true", ignoring case, counts as success; a missing
		// value throws.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true"))
		{
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			gdResponse.appendXML(xmlResponse);
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}		
	}



	/**
	 * Reads the Java connector's class name, fifteen plain parameters and five password parameters
	 * from the request, sends them to the connector's checkConnection, and reports success or the
	 * connector's result code. Throws DACException if no connector id is given and none named
	 * "JAVAConnector" exists.
	 */
	public void checkJAVAConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// The collector engine id is fixed at "1"; every lookup in this page goes through that
		// engine.
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		String connectorid = gdRequest.getParameter("connectorid");
		String connectorname = "JAVA";
		// An empty connectorid counts the same as a missing one, and the id is then looked up by
		// name, which here becomes "JAVAConnector".
		if (connectorid == null || connectorid.equals("")) {
			/* get connector id */
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
			// A null result and a result with no child nodes both mean no connector of that name,
			// so getFirstChild below is only reached when at least one match exists.
			if (xmlConnector == null || !xmlConnector.hasNodes())
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");

			// When several connectors match the name, the first child wins.
			connectorid = xmlConnector.getFirstChild().getValue("connectorid");
			gdRequest.log.info("...connectorid: " + connectorid);
		}

		/* Get parameters */
		String classname = gdRequest.getParameter("classname");
		gdRequest.log.info("...classname: " + classname);

		String gp_param1 = gdRequest.getParameter("gp_param1");
		gdRequest.log.info("...gp_param1: " + gp_param1);

		String gp_param2 = gdRequest.getParameter("gp_param2");
		gdRequest.log.info("...gp_param2: " + gp_param2);

		String gp_param3 = gdRequest.getParameter("gp_param3");
		gdRequest.log.info("...gp_param3: " + gp_param3);

		String gp_param4 = gdRequest.getParameter("gp_param4");
		gdRequest.log.info("...gp_param4: " + gp_param4);

		String gp_param5 = gdRequest.getParameter("gp_param5");
		gdRequest.log.info("...gp_param5: " + gp_param5);

		String gp_param6 = gdRequest.getParameter("gp_param6");
		gdRequest.log.info("...gp_param6: " + gp_param6);

		String gp_param7 = gdRequest.getParameter("gp_param7");
		gdRequest.log.info("...gp_param7: " + gp_param7);

		String gp_param8 = gdRequest.getParameter("gp_param8");
		gdRequest.log.info("...gp_param8: " + gp_param8);

		String gp_param9 = gdRequest.getParameter("gp_param9");
		gdRequest.log.info("...gp_param9: " + gp_param9);

		String gp_param10 = gdRequest.getParameter("gp_param10");
		gdRequest.log.info("...gp_param10: " + gp_param10);

		String gp_param11 = gdRequest.getParameter("gp_param11");
		gdRequest.log.info("...gp_param11: " + gp_param11);

		String gp_param12 = gdRequest.getParameter("gp_param12");
		gdRequest.log.info("...gp_param12: " + gp_param12);

		String gp_param13 = gdRequest.getParameter("gp_param13");
		gdRequest.log.info("...gp_param13: " + gp_param13);

		String gp_param14 = gdRequest.getParameter("gp_param14");
		gdRequest.log.info("...gp_param14: " + gp_param14);

		String gp_param15 = gdRequest.getParameter("gp_param15");
		gdRequest.log.info("...gp_param15: " + gp_param15);

		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old");
		// Password values are never written to the log; only the fact that either the new or the
		// "-old" field was present is logged.
		if (gp_pwparam1 != null || gp_pwparam1_old != null) 			
			gdRequest.log.info("...gp_pwparam1 successfully read.");

		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old");
		if (gp_pwparam2 != null || gp_pwparam2_old != null) 			
			gdRequest.log.info("...gp_pwparam2 successfully read.");

		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old");
		if (gp_pwparam3 != null || gp_pwparam3_old != null) 			
			gdRequest.log.info("...gp_pwparam3 successfully read.");

		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old");
		if (gp_pwparam4 != null || gp_pwparam4_old != null) 			
			gdRequest.log.info("...gp_pwparam4 successfully read.");

		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old");
		if (gp_pwparam5 != null || gp_pwparam5_old != null) 			
			gdRequest.log.info("...gp_pwparam5 successfully read.");

        // Read once per request and shared by all five password fields below.
        String decryptionhash = Accounts.gdConfig.getParameter("decryptionhash");
        
        // A non-empty new password is encrypted with the configured "decryptionhash"; a null or
        // empty one falls back to the "-old" value, which is passed on unchanged.
        if(gp_pwparam1 != null && !gp_pwparam1.isEmpty()) {
            try {
				// If encryption throws, the error is logged and the plain value stays in
				// gp_pwparam1, so the request still goes on to the connector.
				gp_pwparam1 = Encryption.encrypt(gp_pwparam1, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam1", e);
			}
        }
        else {
            // The "-old" value may itself be null, in which case null is handed to
            // getEncryptedParameterXML.
            gp_pwparam1 = gp_pwparam1_old;
        }

        if(gp_pwparam2 != null && !gp_pwparam2.isEmpty()) {
            try {
				gp_pwparam2 = Encryption.encrypt(gp_pwparam2, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam2", e);
			}
        }
        else {
            gp_pwparam2 = gp_pwparam2_old;
        }

        if(gp_pwparam3 != null && !gp_pwparam3.isEmpty()) {
            try {
				gp_pwparam3 = Encryption.encrypt(gp_pwparam3, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam3", e);
			}
        }
        else {
            gp_pwparam3 = gp_pwparam3_old;
        }

        if(gp_pwparam4 != null && !gp_pwparam4.isEmpty()) {
            try {
				gp_pwparam4 = Encryption.encrypt(gp_pwparam4, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam4", e);
			}
        }
        else {
            gp_pwparam4 = gp_pwparam4_old;
        }

        if(gp_pwparam5 != null && !gp_pwparam5.isEmpty()) {
            try {
				gp_pwparam5 = Encryption.encrypt(gp_pwparam5, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam5", e);
			}
        }
        else {
            gp_pwparam5 = gp_pwparam5_old;
        }

        /* create parameter node */
		XML xmlParameters = new XML("parameters");
		// The order of the appended nodes is the order the connector receives them in: class name
		// first, then the plain parameters, then the password parameters.
		xmlParameters.appendXML(getParameterXML("classname", classname));
		xmlParameters.appendXML(getParameterXML("gp_param1", gp_param1));
		xmlParameters.appendXML(getParameterXML("gp_param2", gp_param2));
		xmlParameters.appendXML(getParameterXML("gp_param3", gp_param3));
		xmlParameters.appendXML(getParameterXML("gp_param4", gp_param4));
		xmlParameters.appendXML(getParameterXML("gp_param5", gp_param5));
		xmlParameters.appendXML(getParameterXML("gp_param6", gp_param6));
		xmlParameters.appendXML(getParameterXML("gp_param7", gp_param7));
		xmlParameters.appendXML(getParameterXML("gp_param8", gp_param8));
		xmlParameters.appendXML(getParameterXML("gp_param9", gp_param9));
		xmlParameters.appendXML(getParameterXML("gp_param10", gp_param10));
		xmlParameters.appendXML(getParameterXML("gp_param11", gp_param11));
		xmlParameters.appendXML(getParameterXML("gp_param12", gp_param12));
		xmlParameters.appendXML(getParameterXML("gp_param13", gp_param13));
		xmlParameters.appendXML(getParameterXML("gp_param14", gp_param14));
		xmlParameters.appendXML(getParameterXML("gp_param15", gp_param15));
		// Password values go through getEncryptedParameterXML, so they are marked differently from
		// the plain parameters.
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam1", gp_pwparam1));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam2", gp_pwparam2));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam3", gp_pwparam3));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam4", gp_pwparam4));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam5", gp_pwparam5));
		DACConnector connector = new DACConnector(dacsession, connectorid);
		XML xmlResponse = connector.checkConnection(xmlParameters);

		// getValue("connected") is dereferenced directly, so the response must always carry a
		// "connected" element; anything other than a case-insensitive "true" is reported as a
		// failure.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true")) {
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			gdResponse.appendXML(xmlResponse);
			// On failure the whole connector response is appended as well, so the client sees more
			// than just the result code and "firstsubject".
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}
	}

	// ============================================= preview =====================================================

	public void previewSQLResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		/* Get parameters */
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);
		/* get general-parameters from collector */
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_parameters);
		/* get connectorid from collector */
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		// findNode is dereferenced directly, so a collector without a connectorid node makes this
		// throw.
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();
		gdRequest.log.info("...connectorid: " + connectorid);

		// The request carries the query Base64-encoded and the decoded bytes are read as UTF-8; a
		// missing or malformed "encodedsqlquery" makes decode throw.
		String sqlquery = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedsqlquery")),
				StandardCharsets.UTF_8);
		gdRequest.log.info("...sqlquery: " + sqlquery);

		XML xmlParameters = general_parameters.findNode("//parameters");
		if(xmlParameters == null) {
			gdRequest.log.error("...parameters node not found in general_parameters");
			gdResponse.setError("ERROR_PARAMETERS_NOT_FOUND");
			return;
			
		}
	
		// This appends into a node found inside general_parameters, so sending general_parameters
		// below, rather than xmlParameters, still carries the query along.
		xmlParameters.appendXML(getParameterXML("sqlquery", sqlquery));

		DACConnector connector = new DACConnector(dacsession, connectorid);
		XML xmlResponse = connector.previewResponse(general_parameters);

		gdResponse.appendXML(xmlResponse);
	}

	/**
	 * Works like checkJAVAConnection for the connector named "ScriptConnector", but the first
	 * parameter sent is the collector's name, read from the stored collector given by
	 * "collectorid", instead of a class name.
	 */
	public void checkSCRIPTConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		String connectorid = gdRequest.getParameter("connectorid");
		// collectorid is always needed, even when connectorid is given, because the collector name
		// is read from it below.
		String collectorid = gdRequest.getParameter("collectorid");
		String connectorname = "Script";
		if (connectorid == null || connectorid.equals("")) {
			/* get connector id */
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname + "Connector");
			if (xmlConnector == null || !xmlConnector.hasNodes())
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");

			connectorid = xmlConnector.getFirstChild().getValue("connectorid");
			gdRequest.log.info("...connectorid: " + connectorid);
		}

		/* get general-parameters from collector */
		XML general_paramters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_paramters);

		// Get parameters
		String collectorname = general_paramters.findNode("//collectors/collector/name").getText();

		String gp_param1 = gdRequest.getParameter("gp_param1");
		gdRequest.log.info("...gp_param1: " + gp_param1);

		String gp_param2 = gdRequest.getParameter("gp_param2");
		gdRequest.log.info("...gp_param2: " + gp_param2);

		String gp_param3 = gdRequest.getParameter("gp_param3");
		gdRequest.log.info("...gp_param3: " + gp_param3);

		String gp_param4 = gdRequest.getParameter("gp_param4");
		gdRequest.log.info("...gp_param4: " + gp_param4);

		String gp_param5 = gdRequest.getParameter("gp_param5");
		gdRequest.log.info("...gp_param5: " + gp_param5);

		String gp_param6 = gdRequest.getParameter("gp_param6");
		gdRequest.log.info("...gp_param6: " + gp_param6);

		String gp_param7 = gdRequest.getParameter("gp_param7");
		gdRequest.log.info("...gp_param7: " + gp_param7);

		String gp_param8 = gdRequest.getParameter("gp_param8");
		gdRequest.log.info("...gp_param8: " + gp_param8);

		String gp_param9 = gdRequest.getParameter("gp_param9");
		gdRequest.log.info("...gp_param9: " + gp_param9);

		String gp_param10 = gdRequest.getParameter("gp_param10");
		gdRequest.log.info("...gp_param10: " + gp_param10);

		String gp_param11 = gdRequest.getParameter("gp_param11");
		gdRequest.log.info("...gp_param11: " + gp_param11);

		String gp_param12 = gdRequest.getParameter("gp_param12");
		gdRequest.log.info("...gp_param12: " + gp_param12);

		String gp_param13 = gdRequest.getParameter("gp_param13");
		gdRequest.log.info("...gp_param13: " + gp_param13);

		String gp_param14 = gdRequest.getParameter("gp_param14");
		gdRequest.log.info("...gp_param14: " + gp_param14);

		String gp_param15 = gdRequest.getParameter("gp_param15");
		gdRequest.log.info("...gp_param15: " + gp_param15);

		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old");
		if (gp_pwparam1 != null || gp_pwparam1_old != null) 			
			gdRequest.log.info("...gp_pwparam1 successfully read.");

		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old");
		if (gp_pwparam2 != null || gp_pwparam2_old != null) 			
			gdRequest.log.info("...gp_pwparam2 successfully read.");

		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old");
		if (gp_pwparam3 != null || gp_pwparam3_old != null) 			
			gdRequest.log.info("...gp_pwparam3 successfully read.");

		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old");
		if (gp_pwparam4 != null || gp_pwparam4_old != null) 			
			gdRequest.log.info("...gp_pwparam4 successfully read.");

		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old");
		if (gp_pwparam5 != null || gp_pwparam5_old != null) 			
			gdRequest.log.info("...gp_pwparam5 successfully read.");

        // Same rule as in checkJAVAConnection: a non-empty new password is encrypted, otherwise
        // the "-old" value is kept, and on an encryption error the plain value is passed on.
        String decryptionhash = Accounts.gdConfig.getParameter("decryptionhash");

        if(gp_pwparam1 != null && !gp_pwparam1.isEmpty()) {
            try {
				// If encryption throws, the unencrypted value stays in the variable and is still
				// sent.
				gp_pwparam1 = Encryption.encrypt(gp_pwparam1, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam1", e);
			}
        }
        else {
            gp_pwparam1 = gp_pwparam1_old;
        }

        if(gp_pwparam2 != null && !gp_pwparam2.isEmpty()) {
            try {
				gp_pwparam2 = Encryption.encrypt(gp_pwparam2, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam2", e);
			}
        }
        else {
            gp_pwparam2 = gp_pwparam2_old;
        }

        if(gp_pwparam3 != null && !gp_pwparam3.isEmpty()) {
            try {
				gp_pwparam3 = Encryption.encrypt(gp_pwparam3, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam3", e);
			}
        }
        else {
            gp_pwparam3 = gp_pwparam3_old;
        }

        if(gp_pwparam4 != null && !gp_pwparam4.isEmpty()) {
            try {
				gp_pwparam4 = Encryption.encrypt(gp_pwparam4, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam4", e);
			}
        }
        else {
            gp_pwparam4 = gp_pwparam4_old;
        }

        if(gp_pwparam5 != null && !gp_pwparam5.isEmpty()) {
            try {
				gp_pwparam5 = Encryption.encrypt(gp_pwparam5, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam5", e);
			}
        }
        else {
            gp_pwparam5 = gp_pwparam5_old;
        }

        /* create parameter node */
		XML xmlParameters = new XML("parameters");
		// The collector name takes the place that "classname" holds in the Java check; the rest of
		// the node order is the same.
		xmlParameters.appendXML(getParameterXML("collectorname", collectorname));
		xmlParameters.appendXML(getParameterXML("gp_param1", gp_param1));
		xmlParameters.appendXML(getParameterXML("gp_param2", gp_param2));
		xmlParameters.appendXML(getParameterXML("gp_param3", gp_param3));
		xmlParameters.appendXML(getParameterXML("gp_param4", gp_param4));
		xmlParameters.appendXML(getParameterXML("gp_param5", gp_param5));
		xmlParameters.appendXML(getParameterXML("gp_param6", gp_param6));
		xmlParameters.appendXML(getParameterXML("gp_param7", gp_param7));
		xmlParameters.appendXML(getParameterXML("gp_param8", gp_param8));
		xmlParameters.appendXML(getParameterXML("gp_param9", gp_param9));
		xmlParameters.appendXML(getParameterXML("gp_param10", gp_param10));
		xmlParameters.appendXML(getParameterXML("gp_param11", gp_param11));
		xmlParameters.appendXML(getParameterXML("gp_param12", gp_param12));
		xmlParameters.appendXML(getParameterXML("gp_param13", gp_param13));
		xmlParameters.appendXML(getParameterXML("gp_param14", gp_param14));
		xmlParameters.appendXML(getParameterXML("gp_param15", gp_param15));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam1", gp_pwparam1));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam2", gp_pwparam2));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam3", gp_pwparam3));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam4", gp_pwparam4));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam5", gp_pwparam5));

		DACConnector connector = new DACConnector(dacsession, connectorid);
		XML xmlResponse = connector.checkConnection(xmlParameters);

		// As in the Java check, a response without "connected" makes this throw instead of
		// reporting an error.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true")) {
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			gdResponse.appendXML(xmlResponse);
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}
	}




	public void previewScriptResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// get DACSession from session
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// get collectorengineid
		String collectorengineid = "1";

		// create DACCollectorEngine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get paramter from request
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);

		// get existing general parameters from collector
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_parameters);

		String collectorname = general_parameters.findNode("//collectors/collector/name").getText();
		String scriptfile = gdRequest.getParameter("scriptfile");
		gdRequest.log.info("...scriptfile: " + scriptfile);

		String sxpath = "//*[@name = 'gp_param1']";
		String gp_param1 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param1: " + gp_param1);

		sxpath = "//*[@name = 'gp_param2']";
		String gp_param2 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param2: " + gp_param2);

		sxpath = "//*[@name = 'gp_param3']";
		String gp_param3 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param3: " + gp_param3);

		sxpath = "//*[@name = 'gp_param4']";
		String gp_param4 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param4: " + gp_param4);

		sxpath = "//*[@name = 'gp_param5']";
		String gp_param5 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param5: " + gp_param5);

		sxpath = "//*[@name = 'gp_param6']";
		String gp_param6 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param6: " + gp_param6);

		sxpath = "//*[@name = 'gp_param7']";
		String gp_param7 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param7: " + gp_param7);

		sxpath = "//*[@name = 'gp_param8']";
		String gp_param8 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param8: " + gp_param8);

		sxpath = "//*[@name = 'gp_param9']";
		String gp_param9 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param9: " + gp_param9);

		sxpath = "//*[@name = 'gp_param10']";
		String gp_param10 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param10: " + gp_param10);

		sxpath = "//*[@name = 'gp_param11']";
		String gp_param11 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param11: " + gp_param11);

		sxpath = "//*[@name = 'gp_param12']";
		String gp_param12 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param12: " + gp_param12);

		sxpath = "//*[@name = 'gp_param13']";
		String gp_param13 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param13: " + gp_param13);

		sxpath = "//*[@name = 'gp_param14']";
		String gp_param14 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param14: " + gp_param14);

		sxpath = "//*[@name = 'gp_param15']";
		String gp_param15 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param15: " + gp_param15);

		sxpath = "//*[@name = 'gp_pwparam1']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam1: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam2']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam2: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam3']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam3: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam4']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam4: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam5']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam5: " + " successfully read.");

		// get connectorid
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();

		// get channel parameters from request
		String cp_param1 = gdRequest.getParameter("cp_param1");
		gdRequest.log.info("...cp_param1: " + cp_param1);
		String cp_param2 = gdRequest.getParameter("cp_param2");
		gdRequest.log.info("...cp_param2: " + cp_param2);
		String cp_param3 = gdRequest.getParameter("cp_param3");
		gdRequest.log.info("...cp_param3: " + cp_param3);
		String cp_param4 = gdRequest.getParameter("cp_param4");
		gdRequest.log.info("...cp_param4: " + cp_param4);
		String cp_param5 = gdRequest.getParameter("cp_param5");
		gdRequest.log.info("...cp_param5: " + cp_param5);
		String cp_param6 = gdRequest.getParameter("cp_param6");
		gdRequest.log.info("...cp_param6: " + cp_param6);
		String cp_param7 = gdRequest.getParameter("cp_param7");
		gdRequest.log.info("...cp_param7: " + cp_param7);
		String cp_param8 = gdRequest.getParameter("cp_param8");
		gdRequest.log.info("...cp_param8: " + cp_param8);
		String cp_param9 = gdRequest.getParameter("cp_param9");
		gdRequest.log.info("...cp_param9: " + cp_param9);
		String cp_param10 = gdRequest.getParameter("cp_param10");
		gdRequest.log.info("...cp_param10: " + cp_param10);
		String cp_param11 = gdRequest.getParameter("cp_param11");
		gdRequest.log.info("...cp_param11: " + cp_param11);
		String cp_param12 = gdRequest.getParameter("cp_param12");
		gdRequest.log.info("...cp_param12: " + cp_param12);
		String cp_param13 = gdRequest.getParameter("cp_param13");
		gdRequest.log.info("...cp_param13: " + cp_param13);
		String cp_param14 = gdRequest.getParameter("cp_param14");
		gdRequest.log.info("...cp_param14: " + cp_param14);
		String cp_param15 = gdRequest.getParameter("cp_param15");
		gdRequest.log.info("...cp_param15: " + cp_param15);
		String previewtype = gdRequest.getParameter("previewtype");
		gdRequest.log.info("...previewtype: " + previewtype);

		String cp_pwparam1 = gdRequest.getParameter("cp_pwparam1");
		if (cp_pwparam1 != null) {
			gdRequest.log.info("...cp_pwparam1" + " successfully read.");
		}

		String cp_pwparam1_old = gdRequest.getParameter("cp_pwparam1-old");
		if (cp_pwparam1_old != null) {
			gdRequest.log.info("...cp_pwparam1_old" + " successfully read.");
		}

		String cp_pwparam2 = gdRequest.getParameter("cp_pwparam2");
		if (cp_pwparam2 != null) {
			gdRequest.log.info("...cp_pwparam2" + " successfully read.");
		}

		String cp_pwparam2_old = gdRequest.getParameter("cp_pwparam2-old");
		if (cp_pwparam2_old != null) {
			gdRequest.log.info("...cp_pwparam2_old" + " successfully read.");
		}

		String cp_pwparam3 = gdRequest.getParameter("cp_pwparam3");
		if (cp_pwparam3 != null) {
			gdRequest.log.info("...cp_pwparam3" + " successfully read.");
		}

		String cp_pwparam3_old = gdRequest.getParameter("cp_pwparam3-old");
		if (cp_pwparam3_old != null) {
			gdRequest.log.info("...cp_pwparam3_old" + " successfully read.");
		}

		String cp_pwparam4 = gdRequest.getParameter("cp_pwparam4");
		if (cp_pwparam4 != null) {
			gdRequest.log.info("...cp_pwparam4" + " successfully read.");
		}

		String cp_pwparam4_old = gdRequest.getParameter("cp_pwparam4-old");
		if (cp_pwparam4_old != null) {
			gdRequest.log.info("...cp_pwparam4_old" + " successfully read.");
		}

		String cp_pwparam5 = gdRequest.getParameter("cp_pwparam5");
		if (cp_pwparam5 != null) {
			gdRequest.log.info("...cp_pwparam5" + " successfully read.");
		}

		String cp_pwparam5_old = gdRequest.getParameter("cp_pwparam5-old");
		if (cp_pwparam5_old != null) {
			gdRequest.log.info("...cp_pwparam5_old" + " successfully read.");
		}

		// encrypt new password fields when not null and not empty
		if ((cp_pwparam1 != null) && (!cp_pwparam1.equalsIgnoreCase(""))) {
			try {
				cp_pwparam1 = Encryption.encrypt(cp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam1 = cp_pwparam1_old;
		}
		if ((cp_pwparam2 != null) && (!cp_pwparam2.equalsIgnoreCase(""))) {
			try {
				cp_pwparam2 = Encryption.encrypt(cp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam2 = cp_pwparam2_old;
		}
		if ((cp_pwparam3 != null) && (!cp_pwparam3.equalsIgnoreCase(""))) {
			try {
				cp_pwparam3 = Encryption.encrypt(cp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam3 = cp_pwparam3_old;
		}
		if ((cp_pwparam4 != null) && (!cp_pwparam4.equalsIgnoreCase(""))) {
			try {
				cp_pwparam4 = Encryption.encrypt(cp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam4 = cp_pwparam4_old;
		}
		if ((cp_pwparam5 != null) && (!cp_pwparam5.equalsIgnoreCase(""))) {
			try {
				cp_pwparam5 = Encryption.encrypt(cp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam5 = cp_pwparam5_old;
		}

		// create DACConnector
		DACConnector connector = new DACConnector(dacsession, connectorid);

		// define xml-parameters
		XML xmlParameters = general_parameters.findNode("//parameters");
		xmlParameters.appendXML(getParameterXML("scriptfile", scriptfile));
		xmlParameters.appendXML(getParameterXML("collectorname", collectorname));
		xmlParameters.appendXML(getParameterXML("cp_param1", cp_param1));
		xmlParameters.appendXML(getParameterXML("cp_param2", cp_param2));
		xmlParameters.appendXML(getParameterXML("cp_param3", cp_param3));
		xmlParameters.appendXML(getParameterXML("cp_param4", cp_param4));
		xmlParameters.appendXML(getParameterXML("cp_param5", cp_param5));
		xmlParameters.appendXML(getParameterXML("cp_param6", cp_param6));
		xmlParameters.appendXML(getParameterXML("cp_param7", cp_param7));
		xmlParameters.appendXML(getParameterXML("cp_param8", cp_param8));
		xmlParameters.appendXML(getParameterXML("cp_param9", cp_param9));
		xmlParameters.appendXML(getParameterXML("cp_param10", cp_param10));
		xmlParameters.appendXML(getParameterXML("cp_param11", cp_param11));
		xmlParameters.appendXML(getParameterXML("cp_param12", cp_param12));
		xmlParameters.appendXML(getParameterXML("cp_param13", cp_param13));
		xmlParameters.appendXML(getParameterXML("cp_param14", cp_param14));
		xmlParameters.appendXML(getParameterXML("cp_param15", cp_param15));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam1", cp_pwparam1));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam2", cp_pwparam2));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam3", cp_pwparam3));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam4", cp_pwparam4));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam5", cp_pwparam5));
		xmlParameters.appendXML(getParameterXML("previewtype", previewtype));

		try {
			xmlParameters.appendNode("decryptionhash", Accounts.gdConfig.getParameter("decryptionhash"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// send XML message to connector and get preview response
		XML xmlResponse = connector.previewResponse(xmlParameters);
		gdRequest.log.info("...xmlResponse: " + xmlResponse);

		// append XML message to gadget response message
		gdResponse.appendXML(xmlResponse);
	}

	public void previewCSVResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// get DACSession from session
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// get collectorengineid
		String collectorengineid = "1";

		// create DACCollectorEngine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get collectorid from request
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);

		// get connectorid
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();

		if ((connectorid != null) && (!connectorid.equals(""))) {
			gdRequest.log.info("...connectorid: " + connectorid);

			// get XML parameter from request
			String existcsvfile = gdRequest.getParameter("existcsvfile");
			gdRequest.log.info("...existcsvfile: " + existcsvfile);
			String existscriptfile = gdRequest.getParameter("existscriptfile");
			gdRequest.log.info("...existscriptfile: " + existscriptfile);
			String firstline = gdRequest.getParameter("columnnamesstring");
			gdRequest.log.info("...firstline: " + firstline);
			String fileencoding = gdRequest.getParameter("fileencoding");
			gdRequest.log.info("...fileencoding: " + fileencoding);
			String delimiter = gdRequest.getParameter("delimiter");
			gdRequest.log.info("...delimiter: " + delimiter);
			String firstcolumnnames = gdRequest.getParameter("firstcolumnnames");
			gdRequest.log.info("...firstcolumnnames: " + firstcolumnnames);
			String columnnamesstring = gdRequest.getParameter("columnnamesstring");
			gdRequest.log.info("...columnnamesstring: " + columnnamesstring);

			// create DACConnector
			DACConnector connector = new DACConnector(dacsession, connectorid);

			// define xml-parameters
			XML xmlParameters = new XML("parameters");
			String resourcepath = "";
			if ((existcsvfile != null) && (!existcsvfile.equals(""))) {
				if (!isWithinResourcepath(existcsvfile)) {
					gdResponse.setError("ERROR_PARAMETERS_NOT_FOUND");
					return;
				}

				// resource path of the collector is prepended to the filename
				XML response = daccollectorengine.getCollectorResourcepath(collectorid);

				String tmpresourcepath = response.getText();
				if (tmpresourcepath != null) {
					resourcepath = tmpresourcepath;
				}
			}

			xmlParameters.appendNode("csvfile", resourcepath + existcsvfile);
			xmlParameters.appendNode("scriptfile", existscriptfile);
			xmlParameters.appendNode("firstline", firstline);
			xmlParameters.appendNode("fileencoding", fileencoding);
			xmlParameters.appendNode("delimiter", delimiter);
			xmlParameters.appendNode("firstcolumnnames", firstcolumnnames);
			xmlParameters.appendNode("columnnamesstring", columnnamesstring);

			// send XML message to connector and get preview response
			XML xmlResponse = connector.previewResponse(xmlParameters);

			// append XML message to gadget response message
			gdResponse.appendXML(xmlResponse);
		} else {
			gdResponse.setError("ERROR_PARAMETERS_NOT_FOUND");
		}
	}

	public void previewLDAPResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// get DACSession from session
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// get collectorengineid
		String collectorengineid = "1";

		// create DACCollectorEngine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get paramter from request
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);

		// get existing general parameters from collector
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_parameters);

		// get connectorid
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();

		// get LDAP parameters from request
		String ldapbasedn = gdRequest.getParameter("ldapbasedn");
		gdRequest.log.info("...ldapbasedn: " + ldapbasedn);
		String ldapfilter = gdRequest.getParameter("ldapfilter");
		gdRequest.log.info("...ldapfilter: " + ldapfilter);
		String ldapscope = gdRequest.getParameter("ldapscope");
		gdRequest.log.info("...ldapscope: " + ldapscope);
		String ldapattributes = gdRequest.getParameter("ldapattributes");
		gdRequest.log.info("...ldapattributes: " + ldapattributes);

		// create DACConnector
		DACConnector connector = new DACConnector(dacsession, connectorid);

		// define xml-parameters

		XML xmlParameters = general_parameters.findNode("//parameters");
		xmlParameters.appendXML(getParameterXML("ldapbasedn", ldapbasedn));
		xmlParameters.appendXML(getParameterXML("ldapfilter", ldapfilter));
		xmlParameters.appendXML(getParameterXML("ldapscope", ldapscope));
		xmlParameters.appendXML(getParameterXML("ldapattributes", ldapattributes));

		// send XML message to connector and get preview response
		XML xmlResponse = connector.previewResponse(general_parameters);

		// append XML message to gadget response message
		gdResponse.appendXML(xmlResponse);
	}

	private static boolean isWithinResourcepath(String filename) {
		for (String segment : filename.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

  /*
 * Gadget page whose public methods handle connector previews and the header details for account
 * and security object sliders.
 */


	
	/**
	 * Get Preview Response for JAVA Connectors
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void previewJAVAResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) { //$NO-NLS-1$
		// The session must already hold a DACSession under "dacsession"; the cast fails if another
		// type is stored there.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession"); //$NON-NLS-1$
		// The collector engine id is fixed at "1" for every preview.
		String collectorengineid = "1"; //$NON-NLS-1$
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);		
		
		//read parameters
		String collectorid = gdRequest.getParameter("collectorid"); //$NON-NLS-1$
			gdRequest.log.info("...collectorid: "+collectorid); //$NON-NLS-1$
		String nodecollectionid = gdRequest.getParameter("nodecollectionid"); //$NON-NLS-1$
			gdRequest.log.info("...nodecollectionid: "+nodecollectionid); //$NON-NLS-1$
		
		//get general parameters
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
			gdRequest.log.info("...general_parameters: "+general_parameters);		 //$NON-NLS-1$
		String sxpath = "//*[@name = 'gp_param1']"; 
		// get(0) assumes every named parameter exists in the collector's general parameters; a
		// missing one makes the lookup fail before the connector is ever called. The same holds
		// for each lookup below.
		String gp_param1 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param1: "+gp_param1);			 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param2']";
		String gp_param2 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param2: "+gp_param2);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param3']";
		String gp_param3 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param3: "+gp_param3);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param4']";
		String gp_param4 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param4: "+gp_param4);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param5']";
		String gp_param5 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param5: "+gp_param5);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param6']";
		String gp_param6 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param6: "+gp_param6);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param7']";
		String gp_param7 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param7: "+gp_param7);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param8']";
		String gp_param8 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param8: "+gp_param8);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param9']";
		String gp_param9 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param9: "+gp_param9);						 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param10']";
		String gp_param10 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param10: "+gp_param10);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param11']";
		String gp_param11 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param11: "+gp_param11);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param12']";
		String gp_param12 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param12: "+gp_param12);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param13']";
		String gp_param13 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param13: "+gp_param13);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param14']";
		String gp_param14 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param14: "+gp_param14);					 //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_param15']";
		String gp_param15 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_param15: "+gp_param15); //$NON-NLS-1$
		sxpath = "//*[@name = 'gp_pwparam1']";
		String gp_pwparam1 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			// Password values are never written to the log, only the fact that they were read.
			gdRequest.log.info("...gp_pwparam1: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam2']";
		String gp_pwparam2 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam2: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam3']";
		String gp_pwparam3 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam3: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam4']";
		String gp_pwparam4 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam4: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
		sxpath = "//*[@name = 'gp_pwparam5']";
		String gp_pwparam5 = ((XML)general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
			gdRequest.log.info("...gp_pwparam5: "+" successfully read.");			 //$NON-NLS-1$ //$NON-NLS-2$
				
		//get connectorid from collector
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		// The connector used for the preview comes from the collector's own record, not from the
		// request.
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();
		
		//get connection parameters
		String cp_param1 = gdRequest.getParameter("cp_param1"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param1: "+cp_param1); //$NON-NLS-1$
		String cp_param2 = gdRequest.getParameter("cp_param2"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param2: "+cp_param2); //$NON-NLS-1$
		String cp_param3 = gdRequest.getParameter("cp_param3"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param3: "+cp_param3); //$NON-NLS-1$
		String cp_param4 = gdRequest.getParameter("cp_param4"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param4: "+cp_param4); //$NON-NLS-1$
		String cp_param5 = gdRequest.getParameter("cp_param5"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param5: "+cp_param5); //$NON-NLS-1$
		String cp_param6 = gdRequest.getParameter("cp_param6"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param6: "+cp_param6); //$NON-NLS-1$
		String cp_param7 = gdRequest.getParameter("cp_param7"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param7: "+cp_param7); //$NON-NLS-1$
		String cp_param8 = gdRequest.getParameter("cp_param8"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param8: "+cp_param8); //$NON-NLS-1$
		String cp_param9 = gdRequest.getParameter("cp_param9"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param9: "+cp_param9); //$NON-NLS-1$
		String cp_param10 = gdRequest.getParameter("cp_param10"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param10: "+cp_param10); //$NON-NLS-1$
		String cp_param11 = gdRequest.getParameter("cp_param11"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param11: "+cp_param11); //$NON-NLS-1$
		String cp_param12 = gdRequest.getParameter("cp_param12"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param12: "+cp_param12); //$NON-NLS-1$
		String cp_param13 = gdRequest.getParameter("cp_param13"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param13: "+cp_param13); //$NON-NLS-1$
		String cp_param14 = gdRequest.getParameter("cp_param14"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param14: "+cp_param14); //$NON-NLS-1$
		String cp_param15 = gdRequest.getParameter("cp_param15"); //$NON-NLS-1$
			gdRequest.log.info("...cp_param15: "+cp_param15); //$NON-NLS-1$
		String previewtype = gdRequest.getParameter("previewtype"); //$NON-NLS-1$
			gdRequest.log.info("...previewtype: "+previewtype); //$NON-NLS-1$
		String cp_pwparam1 = gdRequest.getParameter("cp_pwparam1"); //$NON-NLS-1$
			// Only presence is logged for password fields, and nothing at all when the field is
			// absent.
			if (cp_pwparam1 != null) gdRequest.log.info("...cp_pwparam1"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam1_old = gdRequest.getParameter("cp_pwparam1-old"); //$NON-NLS-1$
			if (cp_pwparam1_old != null) gdRequest.log.info("...cp_pwparam1_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam2 = gdRequest.getParameter("cp_pwparam2"); //$NON-NLS-1$
			if (cp_pwparam2 != null) gdRequest.log.info("...cp_pwparam2"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam2_old = gdRequest.getParameter("cp_pwparam2-old"); //$NON-NLS-1$
			if (cp_pwparam2_old != null) gdRequest.log.info("...cp_pwparam2_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam3 = gdRequest.getParameter("cp_pwparam3"); //$NON-NLS-1$
			if (cp_pwparam3 != null) gdRequest.log.info("...cp_pwparam3"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam3_old = gdRequest.getParameter("cp_pwparam3-old"); //$NON-NLS-1$
			if (cp_pwparam3_old != null) gdRequest.log.info("...cp_pwparam3_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam4 = gdRequest.getParameter("cp_pwparam4"); //$NON-NLS-1$
			if (cp_pwparam4 != null) gdRequest.log.info("...cp_pwparam4"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam4_old = gdRequest.getParameter("cp_pwparam4-old"); //$NON-NLS-1$
			if (cp_pwparam4_old != null) gdRequest.log.info("...cp_pwparam4_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam5 = gdRequest.getParameter("cp_pwparam5"); //$NON-NLS-1$
			if (cp_pwparam5 != null) gdRequest.log.info("...cp_pwparam5"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$
		String cp_pwparam5_old = gdRequest.getParameter("cp_pwparam5-old"); //$NON-NLS-1$
			if (cp_pwparam5_old != null) gdRequest.log.info("...cp_pwparam5_old"+" successfully read."); //$NON-NLS-1$ //$NON-NLS-2$

		// A blank or missing new value keeps the old one, which is passed on as it was received
		// and not encrypted again; only a newly typed value is encrypted. If encryption throws,
		// the value becomes null and the parameter is still appended, with empty text.
		if (cp_pwparam1 == null || cp_pwparam1.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam1 = cp_pwparam1_old;
		} else {
			try {
				// Each new password is encrypted with the configured decryptionhash before it
				// leaves this page.
				cp_pwparam1 = Encryption.encrypt(cp_pwparam1, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam1 = null;
			}
		}
		if (cp_pwparam2 == null || cp_pwparam2.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam2 = cp_pwparam2_old;
		} else {
			try {
				cp_pwparam2 = Encryption.encrypt(cp_pwparam2, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam2 = null;
			}
		}
		if (cp_pwparam3 == null || cp_pwparam3.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam3 = cp_pwparam3_old;
		} else {
			try {
				cp_pwparam3 = Encryption.encrypt(cp_pwparam3, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam3 = null;
			}
		}
		if (cp_pwparam4 == null || cp_pwparam4.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam4 = cp_pwparam4_old;
		} else {
			try {
				cp_pwparam4 = Encryption.encrypt(cp_pwparam4, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam4 = null;
			}
		}
		if (cp_pwparam5 == null || cp_pwparam5.equalsIgnoreCase("")) { //$NON-NLS-1$
			cp_pwparam5 = cp_pwparam5_old;
		} else {
			try {
				cp_pwparam5 = Encryption.encrypt(cp_pwparam5, de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$
			} catch (Exception e) {
				gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
				cp_pwparam5 = null;
			}
		}
				
		//create connector
		DACConnector connector = new DACConnector(dacsession, connectorid);
		
		//finally perform the preview response
		XML xmlParameters = general_parameters.findNode("//parameters"); //$NON-NLS-1$
		// Connection parameters are appended after the general parameters under the same
		// parameters node, so both sets reach the connector in one document. A request parameter
		// that is absent still yields an empty parameter element.
		xmlParameters.appendXML(getParameterXML("cp_param1", cp_param1)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param2", cp_param2)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param3", cp_param3)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param4", cp_param4)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param5", cp_param5)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param6", cp_param6)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param7", cp_param7)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param8", cp_param8)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param9", cp_param9)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param10", cp_param10)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param11", cp_param11)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param12", cp_param12)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param13", cp_param13)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param14", cp_param14)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("cp_param15", cp_param15)); //$NON-NLS-1$
		// Password parameters carry type="password" so they can be told apart from plain values.
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam1", cp_pwparam1)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam2", cp_pwparam2)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam3", cp_pwparam3)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam4", cp_pwparam4)); //$NON-NLS-1$
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam5", cp_pwparam5)); //$NON-NLS-1$
		xmlParameters.appendXML(getParameterXML("previewtype", previewtype)); //$NON-NLS-1$
		
		try {
			// The decryptionhash setting is added as its own node so the connector can read the
			// password parameters appended above. If reading it fails, the stack trace is printed
			// and the preview still runs without it.
			xmlParameters.appendNode("decryptionhash", de.melvinia.gadget.Accounts.gdConfig.getParameter("decryptionhash")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		// The response XML is logged in full and then passed on to the gadget response unchanged.
		XML xmlResponse = connector.previewResponse(xmlParameters);
			gdRequest.log.info("...xmlResponse: "+xmlResponse); //$NON-NLS-1$
		
		gdResponse.appendXML(xmlResponse);		
	}

	/**
	 * Get parameter XML
	 * @param name
	 * @param value
	 * @return parameter XML
	 */
	public XML getParameterXML(String name, String value) {
		XML xml = new XML("parameter"); //$NON-NLS-1$
		xml.appendAttribute("name", name); //$NON-NLS-1$
		xml.setText(value);
		return xml;
	}
	
	/**
	 * Get password parameter XML
	 * @param name
	 * @param value
	 * @return parameter XML
	 */
	public XML getEncryptedParameterXML(String name, String value) {
		// Like getParameterXML, but marks the value with type="password".
		XML xml = new XML("parameter"); //$NON-NLS-1$
		xml.appendAttribute("name", name); //$NON-NLS-1$
		xml.appendAttribute("type", "password"); //$NON-NLS-1$ //$NON-NLS-2$
		xml.setText(value);
		return xml;
	}
	
	/**
	 * Get Account Details for slider header
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getAccountSliderHeaderInfo(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException { //$NO-NLS-1$
    	//get session
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession"); //$NON-NLS-1$
		//get dac action
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
				
		//read parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid"); //$NON-NLS-1$
		

		gdRequest.log.info("...[running]"); //$NON-NLS-1$
		gdRequest.log.info("...[getAccountSliderHeaderInfo] "+globaluniqueid); //$NON-NLS-1$
		
		// A session failure marks the response as an error. Graph lookup failures below only print
		// a stack trace, so the response then holds the integration packages without account
		// details.
		try {
			//output integrationpackages
			gdResponse.appendXML(DACIntegrationpackage.getIntegrationpackages(dacsession,gdSession.getLanguage()));
			try {
				//get account details
				XML xmlAccountDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Account","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
				// If no Account node matches, the id is looked up as a HistoryNode instead and
				// given its delete history event, so removed accounts can still be shown.
				if (xmlAccountDetails == null || !xmlAccountDetails.hasNodes()) {
					//get history node details
					xmlAccountDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("HistoryNode","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
					//add history event node
					XML system = dacaction.getAccountsAccountDataHelper().getDeleteHistoryEventByHistoryNodeGlobalUniqueid(globaluniqueid);
					//add the system xml to the account xml
					xmlAccountDetails.appendXML(system);	
				} else {
					//get the source system info
					XML system = dacaction.getAccountsAccountDataHelper().getSystemInfoByAccountGlobalUniqueid(globaluniqueid);
					//add the system xml to the account xml
					xmlAccountDetails.appendXML(system);
				}
				// Integration packages are always appended before the details, so the details come
				// second in the response.
				gdResponse.appendXML(xmlAccountDetails);
			} catch (GraphException e) {
				e.printStackTrace();
			}
			
		} catch (DACSessionException e) {
			gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
			gdResponse.setError();
		}		
	}

	/**
	 * Get Security Object Details for slider header
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getSecurityObjectSliderHeaderInfo(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException { //$NO-NLS-1$
    	//get session
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession"); //$NON-NLS-1$
		//get dac action
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
				
		//read parameters
		String globaluniqueid = gdRequest.getParameter("globaluniqueid"); //$NON-NLS-1$
		
		gdRequest.log.info("...[running]"); //$NON-NLS-1$
		
		try {
			//output integrationpackages
			gdResponse.appendXML(DACIntegrationpackage.getIntegrationpackages(dacsession,gdSession.getLanguage()));
			
			try {
				//get security object details
				XML xmlSecurityObjectDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("SecurityObject","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
				// Same fallback as for accounts: a missing SecurityObject is looked up as a
				// HistoryNode together with its delete history event.
				if (xmlSecurityObjectDetails == null || !xmlSecurityObjectDetails.hasNodes()) {
					//get history node details
					xmlSecurityObjectDetails = de.melvinia.gadget.Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("HistoryNode","globaluniqueid",globaluniqueid); //$NON-NLS-1$ //$NON-NLS-2$
					//add history event node
					XML system = dacaction.getAccountsAccountDataHelper().getDeleteHistoryEventByHistoryNodeGlobalUniqueid(globaluniqueid);
					//add the system xml to the security object xml
					xmlSecurityObjectDetails.appendXML(system);	
				} else {
					//get the source systems info
					XML system = dacaction.getAccountsAccountDataHelper().getSystemInfoBySecurityObjectGlobalUniqueid(globaluniqueid);
					//add the system xml to the security object xml
					xmlSecurityObjectDetails.appendXML(system);	
				}
				// Appended after the integration packages, in the same order as the account
				// header.
				gdResponse.appendXML(xmlSecurityObjectDetails);
				
			} catch (GraphException e) {
				e.printStackTrace();
			}
		} catch (DACSessionException e) {
			gdRequest.log.error("...[ERROR]: ",e); //$NON-NLS-1$
			gdResponse.setError();
		}
		
	}



	private static boolean isTemplateInDatabase(String templateid) throws IOException {
		File base = new File(Accounts.resourcepath + "database").getCanonicalFile();
		File parameterfile = new File(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "V210.parameter").getCanonicalFile();
		File collectorfile = new File(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "_collectorV210.neo4j").getCanonicalFile();
		return parameterfile.toPath().startsWith(base.toPath()) && collectorfile.toPath().startsWith(base.toPath());
	}


	
	/*
	 **********************************************************************************
	 **********************************************************************************
	 * Create JAVA Collector
	 * 
	 */
	public void createJAVACollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String message = "";		
		String collectorengineid = "1";

		String systemid = gdRequest.getParameter("systemid");
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String connectorname = gdRequest.getParameter("connectorname");
		
		String classname = gdRequest.getParameter("classname");
		gdRequest.log.info("...classname: " + classname);
		String gp_param1 = gdRequest.getParameter("gp_param1");
		gdRequest.log.info("...gp_param1: " + gp_param1);
		String gp_param2 = gdRequest.getParameter("gp_param2");
		gdRequest.log.info("...gp_param2: " + gp_param2);
		String gp_param3 = gdRequest.getParameter("gp_param3");
		gdRequest.log.info("...gp_param3: " + gp_param3);
		String gp_param4 = gdRequest.getParameter("gp_param4");
		gdRequest.log.info("...gp_param4: " + gp_param4);
		String gp_param5 = gdRequest.getParameter("gp_param5");
		gdRequest.log.info("...gp_param5: " + gp_param5);
		String gp_param6 = gdRequest.getParameter("gp_param6");
		gdRequest.log.info("...gp_param6: " + gp_param6);
		String gp_param7 = gdRequest.getParameter("gp_param7");
		gdRequest.log.info("...gp_param7: " + gp_param7);
		String gp_param8 = gdRequest.getParameter("gp_param8");
		gdRequest.log.info("...gp_param8: " + gp_param8);
		String gp_param9 = gdRequest.getParameter("gp_param9");
		gdRequest.log.info("...gp_param9: " + gp_param9);
		String gp_param10 = gdRequest.getParameter("gp_param10");
		gdRequest.log.info("...gp_param10: " + gp_param10);
		String gp_param11 = gdRequest.getParameter("gp_param11");
		gdRequest.log.info("...gp_param11: " + gp_param11);
		String gp_param12 = gdRequest.getParameter("gp_param12");
		gdRequest.log.info("...gp_param12: " + gp_param12);
		String gp_param13 = gdRequest.getParameter("gp_param13");
		gdRequest.log.info("...gp_param13: " + gp_param13);
		String gp_param14 = gdRequest.getParameter("gp_param14");
		gdRequest.log.info("...gp_param14: " + gp_param14);
		String gp_param15 = gdRequest.getParameter("gp_param15");
		gdRequest.log.info("...gp_param15: " + gp_param15);
		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1");
		if (gp_pwparam1 != null)
			try {
				gp_pwparam1 = Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2");
		if (gp_pwparam2 != null)
			try {
				gp_pwparam2 = Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3");
		if (gp_pwparam3 != null)
			try {
				gp_pwparam3 = Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4");
		if (gp_pwparam4 != null)
			try {
				gp_pwparam4 = Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5");
		if (gp_pwparam5 != null)
			try {
				gp_pwparam5 = Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String variant = gdRequest.getParameter("variant");
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String status = "notscheduled";
		if ((schedule != null) && (!schedule.equals("")) && (!schedule.equals("notscheduled")))
			status = "scheduled";
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		try {
 			if (variant.equalsIgnoreCase("schedule")) { 
				if ((schedule == null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
					schedule = "";
			}

			try {
				
				// try find collectorengine
				DACCollectorEngine daccollectorengine  = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady())
					throw new DACException("ERROR_CE_NOTREADY");				

				// try to find the selected collector
				XML foundcollectors = daccollectorengine.getCollector(null, name, null, null);
				gdRequest.log.info("...foundcollectors: " + foundcollectors);
				if (foundcollectors != null && foundcollectors.hasNodes()) {
					message = "ERROR_COLLECTOR_EXISTS";
				
				} else {
					
					// try to find the selected connector
					XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) 
						throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
					
					String connectorid = xmlConnector.getFirstChild().getValue("connectorid"); 
							
					Map<String, Object> mParameters = new HashMap<String, Object>();
					mParameters.put("systemid", systemid);
					mParameters.put("collectorengineid", collectorengineid);
					mParameters.put("collectorname", name);
					mParameters.put("collectordescription", description);
					mParameters.put("connectorid", connectorid);
					mParameters.put("schedule", schedule);
					mParameters.put("status", status);
					mParameters.put("previouscollectorid", previouscollectorid);
					mParameters.put("loglevel", loglevel);
					mParameters.put("classname", classname);
					mParameters.put("gp_param1", gp_param1);
					mParameters.put("gp_param2", gp_param2);
					mParameters.put("gp_param3", gp_param3);
					mParameters.put("gp_param4", gp_param4);
					mParameters.put("gp_param5", gp_param5);
					mParameters.put("gp_param6", gp_param6);
					mParameters.put("gp_param7", gp_param7);
					mParameters.put("gp_param8", gp_param8);
					mParameters.put("gp_param9", gp_param9);
					mParameters.put("gp_param10", gp_param10);
					mParameters.put("gp_param11", gp_param11);
					mParameters.put("gp_param12", gp_param12);
					mParameters.put("gp_param13", gp_param13);
					mParameters.put("gp_param14", gp_param14);
					mParameters.put("gp_param15", gp_param15);
					mParameters.put("gp_pwparam1", gp_pwparam1);
					mParameters.put("gp_pwparam2", gp_pwparam2);
					mParameters.put("gp_pwparam3", gp_pwparam3);
					mParameters.put("gp_pwparam4", gp_pwparam4);
					mParameters.put("gp_pwparam5", gp_pwparam5);

					if (!isTemplateInDatabase(templateid))
						throw new Exception(message);
					
					// template defaults only fill keys not given by the request
					try (InputStream input = new FileInputStream(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "V210.parameter")) {
			            Properties prop = new Properties();
			            prop.load(input);
			            prop.forEach((key,value)-> {
			            	String skey = (String) key;
			            	if (!mParameters.containsKey(skey))
			            		mParameters.put(skey,value);
			            });
			        } catch (IOException ex) {
						throw new Exception(message);
			        }

					// create collector and get collectorid
					XML xmlCollector = daccollectorengine.importCollectorFromFile( null, Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "_collectorV210.neo4j", mParameters);
					if ((xmlCollector==null) || (!xmlCollector.hasNodes())) {
						throw new DACException("ERROR_COLLECTOR_IMPORT");
					
					} else {
						gdRequest.log.info("...created Collector: " + xmlCollector.getFirstChild());
					}
					if (variant.equalsIgnoreCase("collector")) {
						// modify collectorseries
						String collectorid = xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) {
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
						}
					}
					
					success = true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
				}
			
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}

		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		
		gdResponse.setXMLLogFilter("//parameters");
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}	

		
	
	
	
	/*
	 **********************************************************************************
	 **********************************************************************************
	 * Create JDBC Collector
	 * 
	 */
	public void createJDBCCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String message = "";		
		String collectorengineid = "1";

		String systemid = gdRequest.getParameter("systemid");
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String connectorname = gdRequest.getParameter("connectorname");
		
		String dbdriver = gdRequest.getParameter("dbdriver");
		gdRequest.log.info("...dbdriver: " + dbdriver);
		String dburl = gdRequest.getParameter("dburl");
		gdRequest.log.info("...dburl: " + dburl);
		String dbuser = gdRequest.getParameter("dbuser");
		gdRequest.log.info("...dbuser: " + dbuser);		
		String dbpassword = gdRequest.getParameter("dbpassword");
		if (dbpassword != null) {
			gdRequest.log.info("...dbpassword successfully read.");
		}
		String variant = gdRequest.getParameter("variant");
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String status = "notscheduled";
		if ((schedule != null) && (!schedule.equals("")) && (!schedule.equals("notscheduled")))
			status = "scheduled";
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		try {
			dbpassword = Encryption.encrypt(dbpassword, Accounts.gdConfig.getParameter("decryptionhash"));
		} catch (Exception fe) {
		}		

		try {
 			if (variant.equalsIgnoreCase("schedule")) { 
				if ((schedule == null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
					schedule = "";
			}

			try {
				
				// try find collectorengine
				DACCollectorEngine daccollectorengine  = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady())
					throw new DACException("ERROR_CE_NOTREADY");				

				// try to find the selected collector
				XML foundcollectors = daccollectorengine.getCollector(null, name, null, null);
				gdRequest.log.info("...foundcollectors: " + foundcollectors);
				if (foundcollectors != null && foundcollectors.hasNodes()) {
					message = "ERROR_COLLECTOR_EXISTS";
				
				} else {
					
					// try to find the selected connector
					XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) 
						throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
					
					String connectorid = xmlConnector.getFirstChild().getValue("connectorid"); 
							
					Map<String, Object> mParameters = new HashMap<String, Object>();
					mParameters.put("systemid", systemid);
					mParameters.put("collectorengineid", collectorengineid);
					mParameters.put("collectorname", name);
					mParameters.put("collectordescription", description);
					mParameters.put("connectorid", connectorid);
					mParameters.put("dbdriver", dbdriver);
					mParameters.put("dburl", dburl);
					mParameters.put("dbuser", dbuser);
					mParameters.put("dbpassword", dbpassword);					
					mParameters.put("status", status);
					mParameters.put("schedule", schedule);
					mParameters.put("previouscollectorid", previouscollectorid);
					mParameters.put("loglevel", loglevel);

					if (!isTemplateInDatabase(templateid))
						throw new Exception(message);
					
					// template defaults only fill keys not given by the request
					try (InputStream input = new FileInputStream(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "V210.parameter")) {
			            Properties prop = new Properties();
			            prop.load(input);
			            prop.forEach((key,value)-> {
			            	String skey = (String) key;
			            	if (!mParameters.containsKey(skey))
			            		mParameters.put(skey,value);
			            });
			        } catch (IOException ex) {
						throw new Exception(message);
			        }					
					
					// create collector and get collectorid
					XML xmlCollector = daccollectorengine.importCollectorFromFile( null, Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "_collectorV210.neo4j", mParameters);
					if ((xmlCollector==null) || (!xmlCollector.hasNodes())) {
						throw new DACException("ERROR_COLLECTOR_IMPORT");
					
					} else {
						gdRequest.log.info("...created Collector: " + xmlCollector.getFirstChild());
					}
					
					if (variant.equalsIgnoreCase("collector")) {
						// modify collectorseries
						String collectorid = xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) {
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
						}
					}
										
					success = true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
				}
			
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}

		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		
		gdResponse.setXMLLogFilter("//parameters");
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}



	private static String templateFilePath(String templateid, String suffix) throws IOException
	{
		String path=Accounts.resourcepath+"database"+File.separator+"CREATE_"+templateid+suffix;
		String basePath=new File(Accounts.resourcepath+"database").getCanonicalPath()+File.separator;
		if (!new File(path).getCanonicalPath().startsWith(basePath))
		{
			throw new IOException("ERROR_TEMPLATE_NOTFOUND");
		}
		return path;
	}
	

	public void createCSVCollector(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success=false;
        //---Parameter-----
        String message="";
        String collectorengineid="1";
        String systemid=gdRequest.getParameter("systemid");
        String name=gdRequest.getParameter("name");
        gdRequest.log.info("...name: "+name);
        String description=gdRequest.getParameter("description");
        gdRequest.log.info("...description: "+description);
        String connectorname=gdRequest.getParameter("connectorname");
        String workpath=gdRequest.getParameter("workpath");
        gdRequest.log.info("...workpath: "+workpath);
        //--CSV PARAMETERS-----
        String csvfileencoding=gdRequest.getParameter("csvfileencoding");
        gdRequest.log.info("...csvfileencoding: "+csvfileencoding);
        String csvdelimiter=gdRequest.getParameter("csvdelimiter");
        gdRequest.log.info("...csvdelimiter: "+csvdelimiter);
        String csvfirstcolumnnames=gdRequest.getParameter("csvfirstcolumnnames");
        gdRequest.log.info("...csvfirstcolumnnames: "+csvfirstcolumnnames);
        String csvcolumnnamesstring=gdRequest.getParameter("csvcolumnnamesstring");
        gdRequest.log.info("...csvcolumnnamesstring: "+csvcolumnnamesstring);
        String variant=gdRequest.getParameter("variant");
        gdRequest.log.info("...variant: "+variant);
        String previouscollectorid=gdRequest.getParameter("previouscollectorid");
        gdRequest.log.info("...previouscollectorid: "+previouscollectorid);
        //---Schedule-----
        String schedule=gdRequest.getParameter("schedule");
        gdRequest.log.info("...schedule: "+schedule);
        String status="notscheduled";
        if ((schedule!=null) && ((!schedule.equals("")) && (!schedule.equals("notscheduled"))))
        {
        	status="scheduled";
        }
        
        String loglevel=gdRequest.getParameter("loglevel");
        gdRequest.log.info("...loglevel: "+loglevel);
        //---Template-----
        String templateid=gdRequest.getParameter("templateid");
        gdRequest.log.info("...templateid: "+templateid);
        
        try
        {
        	if (variant.equalsIgnoreCase("schedule"))
        	{
        		if((schedule==null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
        		{
        			schedule="";
        		}	
        	}
	        
	        try
	        {
	        	DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
		        if (!daccollectorengine.isReady())
			    {
					throw new DACException("ERROR_CE_NOTREADY");
			    }
		        // 1. Check if a Collector with same name already exists
				XML foundcollectors=daccollectorengine.getCollector(null,name,null,null);
				gdRequest.log.info("...foundcollectors: "+foundcollectors);
				if (foundcollectors!=null && foundcollectors.hasNodes())
				{
					message="ERROR_COLLECTOR_EXISTS";
				}
				else
				{
					// 2. Find Connector
					XML xmlConnector=daccollectorengine.findConnectorByName(connectorname.toUpperCase()+"Connector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
					String connectorid=xmlConnector.getFirstChild().getValue("connectorid");

					// 3. LookUp system name
					String systemname=DataHelper.getSystemnameById(gdRequest.log, systemid);
					gdRequest.log.info("...systemname "+systemname);
					
					// 4. Create Collector from Template 
					Map<String,Object> mParameters = new HashMap<String,Object>();
					mParameters.put("systemid"            , systemid);
					mParameters.put("collectorname"       , name);
					mParameters.put("collectordescription", description);
					mParameters.put("collectorengineid"   , collectorengineid);
					mParameters.put("name"                , name);
					mParameters.put("description"         , description);
					mParameters.put("connectorid"         , connectorid);
					mParameters.put("workpath"            , workpath);
					mParameters.put("csvfileencoding"     , csvfileencoding);
					mParameters.put("csvdelimiter"        , csvdelimiter);
					mParameters.put("csvfirstcolumnnames" , csvfirstcolumnnames);
					mParameters.put("csvcolumnnamesstring", csvcolumnnamesstring);
					mParameters.put("schedule"            , schedule);
					mParameters.put("status"              , status);
					mParameters.put("previouscollectorid" , previouscollectorid);
					mParameters.put("loglevel"            , loglevel);
					
					// Read specific Parameters File
			        try (InputStream input = new FileInputStream(templateFilePath(templateid, "V210.parameter")))
			        {
			            Properties prop = new Properties();
			            // load a properties file
			            prop.load(input);
			            // put into Map, request values take precedence
			            prop.forEach((key, value) -> {
			            	String skey = (String) key;
			            	if (!mParameters.containsKey(skey))
			            	{
			            		mParameters.put(skey,value);
			            	}
					    });
			        } 
			        catch (IOException ex)
			        {
			            throw new Exception(message);
			        } 
			        // create collector
					XML xmlCollector=daccollectorengine.importCollectorFromFile(null, templateFilePath(templateid, "_collectorV210.neo4j"), mParameters);
					if (xmlCollector==null || !xmlCollector.hasNodes()) throw new DACException("ERROR_COLLECTOR_IMPORT");
					gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());
										
					// modify collector series
					if (variant.equalsIgnoreCase("collector"))
					{
						String collectorid=xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) throw new DACException("ERROR_COLLECTORSERIES_MODIFY");	
					}
					success=true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		        }
		    }
		    catch (DACException e) 
		    {
		    	throw new Exception(e.getLocalizedMessage());
		    }
        }
        catch (Exception e) 
        {
        	gdResponse.setError(e.getLocalizedMessage());
        }
        gdResponse.setXMLLogFilter("//parameters");
		if (success==true)
		{
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		}
		else
        {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}
	
	public void createScriptCollector(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success=false;
        //---Parameter-----
        String message="";
        String collectorengineid="1";
        String systemid=gdRequest.getParameter("systemid");
        String name=gdRequest.getParameter("name");
        String description=gdRequest.getParameter("description");
        String connectorname=gdRequest.getParameter("connectorname");
        // Collectorparameters
        String gp_param1=gdRequest.getParameter("gp_param1");
        gdRequest.log.info("...gp_param1: "+gp_param1);
        String gp_param2=gdRequest.getParameter("gp_param2");
        gdRequest.log.info("...gp_param2: "+gp_param2);
        String gp_param3=gdRequest.getParameter("gp_param3");
        gdRequest.log.info("...gp_param3: "+gp_param3);
        String gp_param4=gdRequest.getParameter("gp_param4");
        gdRequest.log.info("...gp_param4: "+gp_param4);
        String gp_param5=gdRequest.getParameter("gp_param5");
        gdRequest.log.info("...gp_param5: "+gp_param5);
        String gp_param6=gdRequest.getParameter("gp_param6");
        gdRequest.log.info("...gp_param6: "+gp_param6);
        String gp_param7=gdRequest.getParameter("gp_param7");
        gdRequest.log.info("...gp_param7: "+gp_param7);
        String gp_param8=gdRequest.getParameter("gp_param8");
        gdRequest.log.info("...gp_param8: "+gp_param8);
        String gp_param9=gdRequest.getParameter("gp_param9");
        gdRequest.log.info("...gp_param9: "+gp_param9);
        String gp_param10=gdRequest.getParameter("gp_param10");
        gdRequest.log.info("...gp_param10: "+gp_param10);
        String gp_param11=gdRequest.getParameter("gp_param11");
        gdRequest.log.info("...gp_param11: "+gp_param11);
        String gp_param12=gdRequest.getParameter("gp_param12");
        gdRequest.log.info("...gp_param12: "+gp_param12);
        String gp_param13=gdRequest.getParameter("gp_param13");
        gdRequest.log.info("...gp_param13: "+gp_param13);
        String gp_param14=gdRequest.getParameter("gp_param14");
        gdRequest.log.info("...gp_param14: "+gp_param14);
        String gp_param15=gdRequest.getParameter("gp_param15");
        gdRequest.log.info("...gp_param15: "+gp_param15);
        String gp_pwparam1=gdRequest.getParameter("gp_pwparam1");
        if (gp_pwparam1!=null)
        {
        	try
        	{
        		gp_pwparam1=Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam2=gdRequest.getParameter("gp_pwparam2");
        if (gp_pwparam2!=null)
        {
        	try
        	{
        		gp_pwparam2=Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam3=gdRequest.getParameter("gp_pwparam3");
        if (gp_pwparam3!=null)
        {
        	try
        	{
        		gp_pwparam3=Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam4=gdRequest.getParameter("gp_pwparam4");
        if (gp_pwparam4!=null)
        {
        	try
        	{
        		gp_pwparam4=Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam5=gdRequest.getParameter("gp_pwparam5");
        if (gp_pwparam5!=null)
        {
        	try
        	{
        		gp_pwparam5=Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }

        String variant=gdRequest.getParameter("variant");
        gdRequest.log.info("...variant: "+variant);
        String previouscollectorid=gdRequest.getParameter("previouscollectorid");
        gdRequest.log.info("...previouscollectorid: "+previouscollectorid);
        //---Schedule-----
        String schedule=gdRequest.getParameter("schedule");
        gdRequest.log.info("...schedule: "+schedule);
        String status="notscheduled";
        if ((schedule!=null) && ((!schedule.equals("")) && (!schedule.equals("notscheduled"))))
        {
        	status="scheduled";
        }
                
        String loglevel=gdRequest.getParameter("loglevel");
        gdRequest.log.info("...loglevel: "+loglevel);
        //---Template-----
        String templateid=gdRequest.getParameter("templateid");
        gdRequest.log.info("...templateid: "+templateid);
        
        try
        {
        	if (variant.equalsIgnoreCase("schedule"))
        	{
        		if((schedule==null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
        		{
        			schedule="";
        		}	
        	}
	        
	        try
	        {
	        	DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
		        if (!daccollectorengine.isReady())
			    {
					throw new DACException("ERROR_CE_NOTREADY");
			    }
		        // 1. Check if a Collector with same name already exists
				XML foundcollectors=daccollectorengine.getCollector(null,name,null,null);
				gdRequest.log.info("...foundcollectors: "+foundcollectors);
				if (foundcollectors!=null && foundcollectors.hasNodes())
				{
					message="ERROR_COLLECTOR_EXISTS";
				}
				else
				{
					// 2. Find Script Connector
					XML xmlConnector=daccollectorengine.findConnectorByName("ScriptConnector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) throw new DACException("ERROR_CONNECTOR_NOTFOUND");
					String connectorid=xmlConnector.getFirstChild().getValue("connectorid");
					
					// 3. Create Collector from Template 
					 
					Map<String,Object> mParameters = new HashMap<String,Object>();
					mParameters.put("systemid"            , systemid);
					mParameters.put("collectorengineid"   , collectorengineid);
					mParameters.put("collectorname"       , name);
					mParameters.put("collectordescription", description);
					mParameters.put("connectorid"         , connectorid);
					mParameters.put("schedule"            , schedule);
					mParameters.put("status"              , status);
					mParameters.put("previouscollectorid" , previouscollectorid);
					mParameters.put("loglevel"            , loglevel);

					// Collectorparameters
					mParameters.put("gp_param1"           , gp_param1);
					mParameters.put("gp_param2"           , gp_param2);
					mParameters.put("gp_param3"           , gp_param3);
					mParameters.put("gp_param4"           , gp_param4);
					mParameters.put("gp_param5"           , gp_param5);
					mParameters.put("gp_param6"           , gp_param6);
					mParameters.put("gp_param7"           , gp_param7);
					mParameters.put("gp_param8"           , gp_param8);
					mParameters.put("gp_param9"           , gp_param9);
					mParameters.put("gp_param10"          , gp_param10);
					mParameters.put("gp_param11"          , gp_param11);
					mParameters.put("gp_param12"          , gp_param12);
					mParameters.put("gp_param13"          , gp_param13);
					mParameters.put("gp_param14"          , gp_param14);
					mParameters.put("gp_param15"          , gp_param15);
					// Encrypted password parameters
					mParameters.put("gp_pwparam1"         , gp_pwparam1);
					mParameters.put("gp_pwparam2"         , gp_pwparam2);
					mParameters.put("gp_pwparam3"         , gp_pwparam3);
					mParameters.put("gp_pwparam4"         , gp_pwparam4);
					mParameters.put("gp_pwparam5"         , gp_pwparam5);
					
					// Read specific Parameters File
			        try (InputStream input = new FileInputStream(templateFilePath(templateid, "V210.parameter")))
			        {
			            Properties prop = new Properties();
			            // load a properties file
			            prop.load(input);
			            // put into Map, file values override request values
			            prop.forEach((key, value) -> {
			            	String skey = (String) key;
			            	mParameters.put(skey,value);
					    });
			        } 
			        catch (IOException ex)
			        {
			            throw new Exception(message);
			        } 
					
					
					// create collector
					XML xmlCollector=daccollectorengine.importCollectorFromFile(null, templateFilePath(templateid, "_collectorV210.neo4j"), mParameters);
					if (xmlCollector==null || !xmlCollector.hasNodes()) throw new DACException("ERROR_COLLECTOR_IMPORT");
					gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());
										
					// modify collector series
					if (variant.equalsIgnoreCase("collector"))
					{
						String collectorid=xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) throw new DACException("ERROR_COLLECTORSERIES_MODIFY");	
					}
					success=true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		        }
		    }
		    catch (DACException e) 
		    {
		    	throw new Exception(e.getLocalizedMessage());
		    }
        }
        catch (Exception e) 
        {
        	gdResponse.setError(e.getLocalizedMessage());
        }
        gdResponse.setXMLLogFilter("//parameters");
		if (success==true)
		{
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		}
		else
        {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}
	
	public void uploadFile(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) throws DACException
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
		
        String collectorid=gdRequest.getParameter("collectorid");
        gdRequest.log.info("...collectorid: "+collectorid);
        String nodecollectionid=gdRequest.getParameter("nodecollectionid");
        gdRequest.log.info("...nodecollectionid: "+nodecollectionid);
        String filetype=gdRequest.getParameter("filetype");
        gdRequest.log.info("...filetype: "+filetype);
        String file=gdRequest.getParameter("file");
        gdRequest.log.info("...file: "+file);
        String filedummy=gdRequest.getParameter("filedummy");
        gdRequest.log.info("...filedummy: "+filedummy);

        String collectorengineid="1";
		DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
		if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");
		
		XML ret=new XML("parameters");
	}
	
	public void getFileList(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
		
        String collectorid=gdRequest.getParameter("collectorid");
        gdRequest.log.info("...collectorid: "+collectorid);
        String nodecollectionid=gdRequest.getParameter("nodecollectionid");
        gdRequest.log.info("...nodecollectionid: "+nodecollectionid);
        String filetype=gdRequest.getParameter("filetype");
        gdRequest.log.info("...filetype: "+filetype);
	}

	public void modifyCSVNodeCollection(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession	dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success=false;
        //---Parameter-----
        String message="";
        String collectorengineid="1";
        String nodecollectionid=gdRequest.getParameter("nodecollectionid");
        gdRequest.log.info("...nodecollectionid: "+nodecollectionid);
        String collectorid=gdRequest.getParameter("collectorid");
        gdRequest.log.info("...collectorid: "+collectorid);
        String name=gdRequest.getParameter("name");
        gdRequest.log.info("...name: "+name);
        String description=gdRequest.getParameter("description");
        gdRequest.log.info("...description: "+description);
        String status=gdRequest.getParameter("status");
        gdRequest.log.info("...status: "+status);
        String processingmode=gdRequest.getParameter("processingmode");
        gdRequest.log.info("...processingmode: "+processingmode);
        String threshold=gdRequest.getParameter("threshold");
        gdRequest.log.info("...threshold: "+threshold);
        String csvfileencoding=gdRequest.getParameter("csvfileencoding");
        gdRequest.log.info("...csvfileencoding: "+csvfileencoding);
        String csvdelimiter=gdRequest.getParameter("csvdelimiter");
        gdRequest.log.info("...csvdelimiter: "+csvdelimiter);
        String csvfirstcolumnnames=gdRequest.getParameter("csvfirstcolumnnames");
        gdRequest.log.info("...csvfirstcolumnnames: "+csvfirstcolumnnames);
        String csvcolumnnamesstring=gdRequest.getParameter("csvcolumnnamesstring");
        gdRequest.log.info("...csvcolumnnamesstring: "+csvcolumnnamesstring);
        String existcsvfile=gdRequest.getParameter("existcsvfile");
        gdRequest.log.info("...existcsvfile: "+existcsvfile);
        String existscriptfile=gdRequest.getParameter("existscriptfile");
        gdRequest.log.info("...existscriptfile: "+existscriptfile);

        
        try
        {
	        try
	        {
	        	DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
	
	        	String resourcepath = "";
	        	String scriptfile   = "";
	        	gdRequest.log.info("...resourcepath: "+resourcepath);
	        	
	            XML xmlParameters=new XML("parameters");
				xmlParameters.appendNode("file"             , existcsvfile);
	            xmlParameters.appendNode("format"           , csvfileencoding);
	            xmlParameters.appendNode("delimiter"        , csvdelimiter);
	        	xmlParameters.appendNode("firstcolumnnames" , csvfirstcolumnnames);
	        	xmlParameters.appendNode("columnnames"      , csvcolumnnamesstring);
	        	xmlParameters.appendNode("scriptfile"       , existscriptfile);
	        	xmlParameters.appendNode("duplicatecheck"   , "false");
	        	
		        if (!daccollectorengine.isReady())
			    {
					throw new DACException("ERROR_CE_NOTREADY");
			    }
		        gdRequest.log.info("...xmlParameters!!!!: "+xmlParameters);
		        if (!daccollectorengine.modifyNodeCollection(nodecollectionid, name, description, status, processingmode, threshold , xmlParameters )) 
		        {
		        	throw new DACException("ERROR_NODECOLLECTION_MODIFY");
		        }
		        
		    }
		    catch (DACException e) 
		    {
		    	throw new Exception(e.getLocalizedMessage());
		    }
	        gdResponse.setSuccess("SUCCESS_NODECOLLECTION_MODIFY");
        }
        catch (Exception e) 
        {
        	gdResponse.setError(e.getLocalizedMessage());
        }
        gdResponse.setXMLLogFilter("//parameters");
	}

  /*
 * Each public method handles one gadget command and reads its inputs from request parameters.
 * Every method drives collector engine "1" using the DACSession stored under "dacsession" in the
 * gadget session.
 */


/**
 * Renames node nodeid to name. The response gets a success or error key depending on the engine's
 * boolean result.
 */
public void modifyNode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String name = "";
String nodeid = "";
    
name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

nodeid = gdRequest.getParameter("nodeid");
gdRequest.log.info("...nodeid: "+nodeid);
 
// The inner catch rethrows a DACException as a plain Exception carrying only its localized
// message. The outer catch then writes that text, for example ERROR_CE_NOTREADY, as the response
// error.
try {
try {

// A null "dacsession" entry is passed to the engine constructor unchanged. An entry of another
// type fails this method's cast with a ClassCastException before any try block.
DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

success = daccollectorengine.modifyNode(nodeid, name);
if (success) {
    gdResponse.setSuccess("SUCCESS_NODE_MODIFY");
} else {
    gdResponse.setError("ERROR_NODE_MODIFY");
}
    
    
    
    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
// This runs after both the success and error paths, so every response gets the same log filter.
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Appends the engine's XML for propertyid to the response. A null result appends nothing and sets
 * no error, so the response carries neither data nor an error key.
 */
public void getProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
String collectorengineid = "1";
    
try {
try {
String propertyid = "";

propertyid = gdRequest.getParameter("propertyid");
gdRequest.log.info("...propertyid: "+propertyid);

DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);        
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

XML response = daccollectorengine.getProperty(propertyid);
    if (response != null) {
        gdResponse.appendXML(response);
    }
    } catch (DACException e) { 
    throw new Exception(e.getLocalizedMessage());
    }
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Creates a property under id. The new property id is not taken from the request; it comes from
 * the engine's getNextPropertyid(id, type).
 */
public void addProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String id = "";
String propertyid = "";
String name = "";
String type = "";
String sourcename = "";
String converting = "";
String convertingcode = "";
    
id = gdRequest.getParameter("id");
gdRequest.log.info("...id: "+id);

name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

type = gdRequest.getParameter("type");
gdRequest.log.info("...type: "+type);

sourcename = gdRequest.getParameter("sourcename");
gdRequest.log.info("...sourcename: "+sourcename);

converting = gdRequest.getParameter("converting");
gdRequest.log.info("...converting: "+converting);

// The plain "convertingcode" parameter is used unless converting is "convertingscript". In that
// case it is replaced by the UTF-8 text of the Base64-decoded "encodedconvertingcode".
convertingcode = gdRequest.getParameter("convertingcode");
// The "converting" parameter must be present. A null value throws a NullPointerException here,
// outside the try block, so it is not turned into a response error.
if (converting.equals("convertingscript")) {
    // Malformed Base64 throws IllegalArgumentException here, also before the try block, and it
    // leaves the method.
    convertingcode = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedconvertingcode")), StandardCharsets.UTF_8);
}
gdRequest.log.info("...convertingcode: "+convertingcode);


try {
try {
    
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

    /* get next propertyid */
    Integer iNextid = daccollectorengine.getNextPropertyid(id, type);
    // For example, a returned 7 becomes the string "7" and is passed to addProperty as propertyid.
    propertyid = String.valueOf(iNextid);
    gdRequest.log.info("...propertyid: "+propertyid);

    // The next id is requested before this readiness check. If the engine is not ready, the lookup
    // has already run and no property is added.
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

    success = daccollectorengine.addProperty(id, propertyid, name, sourcename, converting, convertingcode, type);
    if (success) {
        gdResponse.setSuccess("SUCCESS_PROPERTY_ADD");
    } else {
        gdResponse.setError("ERROR_PROPERTY_ADD");
    }
    
    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Updates name, source and conversion of an existing property. The same rules for converting and
 * convertingcode apply as in addProperty.
 */
public void modifyProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String name = "";
String sourcename = "";
String propertyid = "";
String converting = "";
String convertingcode = "";
    
name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);


sourcename = gdRequest.getParameter("sourcename");
gdRequest.log.info("...sourcename: "+sourcename);


propertyid = gdRequest.getParameter("propertyid");
gdRequest.log.info("...propertyid: "+propertyid);

converting = gdRequest.getParameter("converting");
gdRequest.log.info("...converting: "+converting);

convertingcode = gdRequest.getParameter("convertingcode");
// The same precondition applies: a missing "converting" parameter or invalid Base64 escapes the
// method instead of producing an error key.
if (converting.equals("convertingscript")) {
    convertingcode = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedconvertingcode")), StandardCharsets.UTF_8);
}
gdRequest.log.info("...convertingcode: "+convertingcode);


try {
try {
DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

success = daccollectorengine.modifyProperty(propertyid, name, sourcename, converting, convertingcode);
if (success) {
    gdResponse.setSuccess("SUCCESS_PROPERTY_MODIFY");
} else {
    gdResponse.setError("ERROR_PROPERTY_MODIFY");
}

} catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
}
    
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Deletes propertyid. Collectionid and type are passed through to the engine without checks.
 */
public void deleteProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String propertyid = "";
String collectionid = "";
String type = "";
    
propertyid = gdRequest.getParameter("propertyid");
gdRequest.log.info("...propertyid: "+propertyid);

collectionid = gdRequest.getParameter("collectionid");
gdRequest.log.info("...collectionid: "+collectionid);

type = gdRequest.getParameter("type");
gdRequest.log.info("...type: "+type);

try {
try {
DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
        if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

success = daccollectorengine.deleteProperty(propertyid, collectionid, type);
if (success) {
    gdResponse.setSuccess("SUCCESS_PROPERTY_DELETE");
} else {
    gdResponse.setError("ERROR_PROPERTY_DELETE");
}
    
} catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
}
    
    
    
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Updates a CSV relation collection. The CSV settings travel as child nodes of a "parameters" XML
 * element rather than as separate arguments.
 */
public void modifyCSVRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";
String collectorengineid = "1";
String relationcollectionid = "";
String collectorid = "";
String name = "";
String description = "";
String status = "";
String processingmode = "";
String threshold = "";

String csvfileencoding = "";
String csvdelimiter = "";
String csvfirstcolumnnames = "";
String csvcolumnnamesstring = "";
String existcsvfile = "";
String existscriptfile = "";

relationcollectionid = gdRequest.getParameter("relationcollectionid");
gdRequest.log.info("...relationcollectionid: "+relationcollectionid);

collectorid = gdRequest.getParameter("collectorid");
gdRequest.log.info("...collectorid: "+collectorid);

name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

description = gdRequest.getParameter("description");
gdRequest.log.info("...description: "+description);

status = gdRequest.getParameter("status");
gdRequest.log.info("...status: "+status);

processingmode = gdRequest.getParameter("processingmode");
gdRequest.log.info("...processingmode: "+processingmode);

threshold = gdRequest.getParameter("threshold");
gdRequest.log.info("...threshold: "+threshold);

csvfileencoding = gdRequest.getParameter("csvfileencoding");
gdRequest.log.info("...csvfileencoding: "+csvfileencoding);

csvdelimiter = gdRequest.getParameter("csvdelimiter");
gdRequest.log.info("...csvdelimiter: "+csvdelimiter);

csvfirstcolumnnames = gdRequest.getParameter("csvfirstcolumnnames");
gdRequest.log.info("...csvfirstcolumnnames: "+csvfirstcolumnnames);

csvcolumnnamesstring = gdRequest.getParameter("csvcolumnnamesstring");
gdRequest.log.info("...csvcolumnnamesstring: "+csvcolumnnamesstring);

existcsvfile = gdRequest.getParameter("existcsvfile");
gdRequest.log.info("...existcsvfile: "+existcsvfile);

existscriptfile = gdRequest.getParameter("existscriptfile");
gdRequest.log.info("...existscriptfile: "+existscriptfile);

   try {
try {

DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
String resourcepath = "";
// resourcepath is always empty here, so this always logs an empty value.
gdRequest.log.info("...resourcepath: "+resourcepath);
XML xmlParameters = new XML("parameters");
xmlParameters.appendNode("file", existcsvfile);
xmlParameters.appendNode("format", csvfileencoding);
xmlParameters.appendNode("delimiter", csvdelimiter);
xmlParameters.appendNode("firstcolumnnames", csvfirstcolumnnames);
xmlParameters.appendNode("columnnames", csvcolumnnamesstring);
xmlParameters.appendNode("scriptfile", existscriptfile);
// The duplicate check is always sent as "false". No request parameter can switch it on.
xmlParameters.appendNode("duplicatecheck", "false");

    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

// message is set just before the call so that a false result is raised as
// ERROR_RELATIONCOLLECTION_MODIFY through the same catch chain as engine exceptions.
message = "ERROR_RELATIONCOLLECTION_MODIFY";
success = daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters);
    if (!success) throw new DACException(message);

    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
// This line is reached only when the inner block finished without throwing, so success and error
// keys never both come from this method.
gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Returns the collector's resource file list as XML. This method has no readiness check and no try
 * block, so any engine exception propagates to the caller.
 */
public void getCollectorResourceFileList(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

gdRequest.log.info("...getCollectorResourceFileList:...");

DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

XML xmlResponse;
String collectorengineid = "1";
String collectorid = "";
String whitelist = "";
String blacklist = "";

collectorid = gdRequest.getParameter("collectorid");
gdRequest.log.info("...collectorid: "+collectorid);

// The filter lists are not logged. Note the engine call takes blacklist before whitelist, the
// reverse of the order they are read here.
whitelist = gdRequest.getParameter("whitelist");
blacklist = gdRequest.getParameter("blacklist");

DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
xmlResponse = daccollectorengine.getCollectorResourceFileList(collectorid, blacklist, whitelist); 

gdRequest.log.info("...xmlResponse: "+xmlResponse);
 
// The result is appended unconditionally. Unlike getProperty, there is no null check here.
gdResponse.appendXML(xmlResponse);
}


/**
 * Updates an LDAP node collection, passing base DN, filter, scope and attributes as children of a
 * "parameters" XML element.
 */
public void modifyLDAPNodeCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String nodecollectionid = "";
String name = "";
String description = "";
String status = "";
String processingmode = "";
String threshold = "";
String ldapbasedn = "";
String ldapfilter = "";
String ldapscope = "";
String ldapattributes = "";

nodecollectionid = gdRequest.getParameter("nodecollectionid");
gdRequest.log.info("...nodecollectionid: "+nodecollectionid);

name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

description = gdRequest.getParameter("description");
gdRequest.log.info("...description: "+description);

status = gdRequest.getParameter("status");
gdRequest.log.info("...status: "+status);

processingmode = gdRequest.getParameter("processingmode");
gdRequest.log.info("...processingmode: "+processingmode);

threshold = gdRequest.getParameter("threshold");
gdRequest.log.info("...threshold: "+threshold);

ldapbasedn = gdRequest.getParameter("ldapbasedn");
gdRequest.log.info("...ldapbasedn: "+ldapbasedn);

ldapfilter = gdRequest.getParameter("ldapfilter");
gdRequest.log.info("...ldapfilter: "+ldapfilter);

ldapscope = gdRequest.getParameter("ldapscope");
gdRequest.log.info("...ldapscope: "+ldapscope);

ldapattributes = gdRequest.getParameter("ldapattributes");
gdRequest.log.info("...ldapattributes: "+ldapattributes);

// The XML is built before the try block, so it is assembled even when the engine later turns out
// not to be ready.
XML xmlParameters = new XML("parameters");

xmlParameters.appendNode("ldapbasedn", ldapbasedn);
xmlParameters.appendNode("ldapfilter", ldapfilter);
xmlParameters.appendNode("ldapscope", ldapscope);
xmlParameters.appendNode("ldapattributes", ldapattributes);    
        
   try {
try {

    DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);


        if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

// A false result from modifyNodeCollection is turned into an ERROR_NODECOLLECTION_MODIFY
// exception. The success key below is therefore set only on a true result.
message = "ERROR_NODECOLLECTION_MODIFY";
success = daccollectorengine.modifyNodeCollection(nodecollectionid, name, description, status, processingmode, threshold, xmlParameters);
    if (!success) throw new DACException(message);

    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
gdResponse.setSuccess("SUCCESS_NODECOLLECTION_MODIFY");
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}

  /*
 * Page handler for node collection commands: modifies JAVA, JDBC and script node collections and
 * uploads collector resource files, all against collector engine "1" of the session's DACSession.
 */

	/**
	 * Modifies a JAVA node collection from the request fields, sending fifteen plain collector
	 * parameters and five password parameters as one "parameters" XML. The outcome is reported
	 * through gdResponse as a message key, never thrown.
	 */
	public void modifyJAVANodeCollection( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{		
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		Boolean				bSuccess				= false;
		String				message					= "";
		// Every command on this page works on collector engine "1".
		String				collectorengineid		= "1";
		String				nodecollectionid		= gdRequest.getParameter( "nodecollectionid" );		gdRequest.log.info( "...nodecollectionid: " + nodecollectionid );
		String				name					= gdRequest.getParameter( "name" );					gdRequest.log.info( "...name: " + name );
		String				description				= gdRequest.getParameter( "description" );			gdRequest.log.info( "...description: " + description );
		String				status					= gdRequest.getParameter( "status" );				gdRequest.log.info( "...status: " + status );
		String				processingmode			= gdRequest.getParameter( "processingmode" );		gdRequest.log.info( "...processingmode: " + processingmode );
		String				threshold				= gdRequest.getParameter( "threshold" );			gdRequest.log.info( "...threshold: " + threshold );
		
		// collector parameter
		String				np_param1				= gdRequest.getParameter( "np_param1" );			gdRequest.log.info( "...np_param1: " + np_param1 );
		String				np_param2				= gdRequest.getParameter( "np_param2" );			gdRequest.log.info( "...np_param2: " + np_param2 );
		String				np_param3				= gdRequest.getParameter( "np_param3" );			gdRequest.log.info( "...np_param3: " + np_param3 );
		String				np_param4				= gdRequest.getParameter( "np_param4" );			gdRequest.log.info( "...np_param4: " + np_param4 );
		String				np_param5				= gdRequest.getParameter( "np_param5" );			gdRequest.log.info( "...np_param5: " + np_param5 );
		String				np_param6				= gdRequest.getParameter( "np_param6" );			gdRequest.log.info( "...np_param6: " + np_param6 );
		String				np_param7				= gdRequest.getParameter( "np_param7" );			gdRequest.log.info( "...np_param7: " + np_param7 );
		String				np_param8				= gdRequest.getParameter( "np_param8" );			gdRequest.log.info( "...np_param8: " + np_param8 );
		String				np_param9				= gdRequest.getParameter( "np_param9" );			gdRequest.log.info( "...np_param9: " + np_param9 );
		String				np_param10				= gdRequest.getParameter( "np_param10" );			gdRequest.log.info( "...np_param10: " + np_param10 );
		String				np_param11				= gdRequest.getParameter( "np_param11" );			gdRequest.log.info( "...np_param11: " + np_param11 );
		String				np_param12				= gdRequest.getParameter( "np_param12" );			gdRequest.log.info( "...np_param12: " + np_param12 );
		String				np_param13				= gdRequest.getParameter( "np_param13" );			gdRequest.log.info( "...np_param13: " + np_param13 );
		String				np_param14				= gdRequest.getParameter( "np_param14" );			gdRequest.log.info( "...np_param14: " + np_param14 );
		String				np_param15				= gdRequest.getParameter( "np_param15" );			gdRequest.log.info( "...np_param15: " + np_param15 );
		// Password fields are logged only as being present, never with their value, unlike the
		// plain parameters above.
		String				np_pwparam1				= gdRequest.getParameter( "np_pwparam1" );			if (np_pwparam1 != null) { gdRequest.log.info( "...np_pwparam1 successfully read." ); }
		String				np_pwparam1_old			= gdRequest.getParameter( "np_pwparam1-old" );		if (np_pwparam1_old != null) { gdRequest.log.info( "...np_pwparam1_old successfully read." ); }
		if ( (np_pwparam1!=null) && (!np_pwparam1.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				// A non-empty new password is encrypted with the configured "decryptionhash"
				// before it is sent. A null or empty field means nothing new was typed, so the
				// value from the matching "-old" field is sent unchanged. That value is passed on
				// as is, so it should already be in the stored form.
				np_pwparam1					= Encryption.encrypt( np_pwparam1, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam1 = np_pwparam1_old;
		String				np_pwparam2				= gdRequest.getParameter( "np_pwparam2" );			if (np_pwparam2 != null) { gdRequest.log.info( "...np_pwparam2 successfully read." ); }
		String				np_pwparam2_old			= gdRequest.getParameter( "np_pwparam2-old" );		if (np_pwparam2_old != null) { gdRequest.log.info( "...np_pwparam2_old successfully read." ); }
		if ( (np_pwparam2!=null) && (!np_pwparam2.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam2					= Encryption.encrypt( np_pwparam2, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam2 = np_pwparam2_old;
		String				np_pwparam3				= gdRequest.getParameter( "np_pwparam3" );			if (np_pwparam3 != null) { gdRequest.log.info( "...np_pwparam3 successfully read." ); }
		String				np_pwparam3_old			= gdRequest.getParameter( "np_pwparam3-old" );		if (np_pwparam3_old != null) { gdRequest.log.info( "...np_pwparam3_old successfully read." ); }
		if ( (np_pwparam3!=null) && (!np_pwparam3.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam3					= Encryption.encrypt( np_pwparam3, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam3 = np_pwparam3_old;
		String				np_pwparam4				= gdRequest.getParameter( "np_pwparam4" );			if (np_pwparam4 != null) { gdRequest.log.info( "...np_pwparam4 successfully read." ); }
		String				np_pwparam4_old			= gdRequest.getParameter( "np_pwparam4-old" );		if (np_pwparam4_old != null) { gdRequest.log.info( "...np_pwparam4_old successfully read." ); }
		if ( (np_pwparam4!=null) && (!np_pwparam4.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam4					= Encryption.encrypt( np_pwparam4, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam4 = np_pwparam4_old;
		String				np_pwparam5				= gdRequest.getParameter( "np_pwparam5" );			if (np_pwparam5 != null) { gdRequest.log.info( "...np_pwparam5 successfully read." ); }
		String				np_pwparam5_old			= gdRequest.getParameter( "np_pwparam5-old" );		if (np_pwparam5_old != null) { gdRequest.log.info( "...np_pwparam5_old successfully read." ); }
		if ( (np_pwparam5!=null) && (!np_pwparam5.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam5					= Encryption.encrypt( np_pwparam5, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam5 = np_pwparam5_old;
		
		// create parameters as xml
		XML parameters = new XML( "parameters" );
		// Each node name is the same as the request field name, in a fixed order: np_param1 to
		// np_param15, then np_pwparam1 to np_pwparam5. A field missing from the request is still
		// appended, with its null value.
		parameters.appendNode( "np_param1", np_param1 );
		parameters.appendNode( "np_param2", np_param2 );
		parameters.appendNode( "np_param3", np_param3 );
		parameters.appendNode( "np_param4", np_param4 );
		parameters.appendNode( "np_param5", np_param5 );
		parameters.appendNode( "np_param6", np_param6 );
		parameters.appendNode( "np_param7", np_param7 );
		parameters.appendNode( "np_param8", np_param8 );
		parameters.appendNode( "np_param9", np_param9 );
		parameters.appendNode( "np_param10", np_param10 );
		parameters.appendNode( "np_param11", np_param11 );
		parameters.appendNode( "np_param12", np_param12 );
		parameters.appendNode( "np_param13", np_param13 );
		parameters.appendNode( "np_param14", np_param14 );
		parameters.appendNode( "np_param15", np_param15 );
		// Each password node holds the new encrypted value or the carried-over "-old" value, as
		// chosen above.
		parameters.appendNode( "np_pwparam1", np_pwparam1 );
		parameters.appendNode( "np_pwparam2", np_pwparam2 );
		parameters.appendNode( "np_pwparam3", np_pwparam3 );
		parameters.appendNode( "np_pwparam4", np_pwparam4 );
		parameters.appendNode( "np_pwparam5", np_pwparam5 );
		
		try
		{
			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine( dacsession, collectorengineid, null );
				// Readiness is checked before the modify call. A session whose engine is not ready
				// yields "ERROR_CE_NOTREADY" and the node collection is left untouched.
				if ( !daccollectorengine.isReady() )
					throw new DACException( "ERROR_CE_NOTREADY" );
				// A false return is turned into the error key, so the response shows a failed
				// modify even when the engine itself throws nothing.
				if ( !daccollectorengine.modifyNodeCollection( nodecollectionid, name, description, status, processingmode, threshold, parameters ) )
					throw new DACException( "ERROR_NODECOLLECTION_MODIFY" );
			}
			catch( DACException dace )
			{
				// Rewraps the engine error as a plain Exception with the same localized message,
				// so the single outer handler turns every failure into an error key on the
				// response.
				throw new Exception( dace.getLocalizedMessage() );
			}
			// Reached only when both engine checks passed.
			gdResponse.setSuccess( "SUCCESS_NODECOLLECTION_MODIFY" );
		}
		catch( Exception e )
		{
			gdResponse.setError( e.getLocalizedMessage() );
		}
		// Set after success or error alike, so the "//parameters" subtree is marked for XML log
		// filtering in every outcome.
		gdResponse.setXMLLogFilter( "//parameters" );
	}

	/**
	 * Modifies a JDBC node collection. Its only collector parameter is the SQL query, sent as the
	 * single "sqlquery" node. The flow and error keys match the JAVA variant.
	 */
	public void modifyJDBCNodeCollection( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{		
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		Boolean				bSuccess				= false;
		String				message					= "";
		String				collectorengineid		= "1";
		String				nodecollectionid		= gdRequest.getParameter( "nodecollectionid" );		gdRequest.log.info( "...nodecollectionid: " + nodecollectionid );
		String				name					= gdRequest.getParameter( "name" );					gdRequest.log.info( "...name: " + name );
		String				description				= gdRequest.getParameter( "description" );			gdRequest.log.info( "...description: " + description );
		String				status					= gdRequest.getParameter( "status" );				gdRequest.log.info( "...status: " + status );
		String				processingmode			= gdRequest.getParameter( "processingmode" );		gdRequest.log.info( "...processingmode: " + processingmode );
		String				threshold				= gdRequest.getParameter( "threshold" );			gdRequest.log.info( "...threshold: " + threshold );
		
		// collector parameter
		String				sqlquery				= gdRequest.getParameter( "sqlquery" );				gdRequest.log.info( "...sqlquery: " + sqlquery );
		
		// create parameters as xml
		XML parameters = new XML( "parameters" );
		// The parameters XML holds just this node. No password fields are read for JDBC
		// collections.
		parameters.appendNode( "sqlquery", sqlquery );
		try
		{
			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine( dacsession, collectorengineid, null );
				if ( !daccollectorengine.isReady() )
					throw new DACException( "ERROR_CE_NOTREADY" );
				// Same call as for JAVA collections; only the parameters XML differs.
				if ( !daccollectorengine.modifyNodeCollection( nodecollectionid, name, description, status, processingmode, threshold, parameters ) )
					throw new DACException( "ERROR_NODECOLLECTION_MODIFY" );
			}
			catch( DACException dace )
			{
				throw new Exception( dace.getLocalizedMessage() );
			}
			gdResponse.setSuccess( "SUCCESS_NODECOLLECTION_MODIFY" );
		}
		catch( Exception e )
		{
			gdResponse.setError( e.getLocalizedMessage() );
		}
		gdResponse.setXMLLogFilter( "//parameters" );
	}

	/**
	 * Modifies a script node collection. It takes the same fifteen plain and five password
	 * parameters as the JAVA variant, plus the name of an existing script file.
	 */
	public void modifyScriptNodeCollection( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{		
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		Boolean				bSuccess				= false;
		String				message					= "";
		String				collectorengineid		= "1";
		String				nodecollectionid		= gdRequest.getParameter( "nodecollectionid" );		gdRequest.log.info( "...nodecollectionid: " + nodecollectionid );
		String				name					= gdRequest.getParameter( "name" );					gdRequest.log.info( "...name: " + name );
		String				description				= gdRequest.getParameter( "description" );			gdRequest.log.info( "...description: " + description );
		String				status					= gdRequest.getParameter( "status" );				gdRequest.log.info( "...status: " + status );
		String				processingmode			= gdRequest.getParameter( "processingmode" );		gdRequest.log.info( "...processingmode: " + processingmode );
		String				threshold				= gdRequest.getParameter( "threshold" );			gdRequest.log.info( "...threshold: " + threshold );
		// Read from the "existscriptfile" field but sent under the node name "scriptfile".
		String				existscriptfile			= gdRequest.getParameter( "existscriptfile" );		gdRequest.log.info( "...existscriptfile: " + existscriptfile );
		
		// collector parameter
		String				np_param1				= gdRequest.getParameter( "np_param1" );			gdRequest.log.info( "...np_param1: " + np_param1 );
		String				np_param2				= gdRequest.getParameter( "np_param2" );			gdRequest.log.info( "...np_param2: " + np_param2 );
		String				np_param3				= gdRequest.getParameter( "np_param3" );			gdRequest.log.info( "...np_param3: " + np_param3 );
		String				np_param4				= gdRequest.getParameter( "np_param4" );			gdRequest.log.info( "...np_param4: " + np_param4 );
		String				np_param5				= gdRequest.getParameter( "np_param5" );			gdRequest.log.info( "...np_param5: " + np_param5 );
		String				np_param6				= gdRequest.getParameter( "np_param6" );			gdRequest.log.info( "...np_param6: " + np_param6 );
		String				np_param7				= gdRequest.getParameter( "np_param7" );			gdRequest.log.info( "...np_param7: " + np_param7 );
		String				np_param8				= gdRequest.getParameter( "np_param8" );			gdRequest.log.info( "...np_param8: " + np_param8 );
		String				np_param9				= gdRequest.getParameter( "np_param9" );			gdRequest.log.info( "...np_param9: " + np_param9 );
		String				np_param10				= gdRequest.getParameter( "np_param10" );			gdRequest.log.info( "...np_param10: " + np_param10 );
		String				np_param11				= gdRequest.getParameter( "np_param11" );			gdRequest.log.info( "...np_param11: " + np_param11 );
		String				np_param12				= gdRequest.getParameter( "np_param12" );			gdRequest.log.info( "...np_param12: " + np_param12 );
		String				np_param13				= gdRequest.getParameter( "np_param13" );			gdRequest.log.info( "...np_param13: " + np_param13 );
		String				np_param14				= gdRequest.getParameter( "np_param14" );			gdRequest.log.info( "...np_param14: " + np_param14 );
		String				np_param15				= gdRequest.getParameter( "np_param15" );			gdRequest.log.info( "...np_param15: " + np_param15 );
		String				np_pwparam1				= gdRequest.getParameter( "np_pwparam1" );			if (np_pwparam1 != null) { gdRequest.log.info( "...np_pwparam1 successfully read." ); }
		String				np_pwparam1_old			= gdRequest.getParameter( "np_pwparam1-old" );		if (np_pwparam1_old != null) { gdRequest.log.info( "...np_pwparam1_old successfully read." ); }
		if ( (np_pwparam1!=null) && (!np_pwparam1.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				// Same rule as for JAVA collections: a non-empty value is encrypted, and an empty
				// or missing value falls back to the "-old" field.
				np_pwparam1					= Encryption.encrypt( np_pwparam1, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam1 = np_pwparam1_old;
		String				np_pwparam2				= gdRequest.getParameter( "np_pwparam2" );			if (np_pwparam2 != null) { gdRequest.log.info( "...np_pwparam2 successfully read." ); }
		String				np_pwparam2_old			= gdRequest.getParameter( "np_pwparam2-old" );		if (np_pwparam2_old != null) { gdRequest.log.info( "...np_pwparam2_old successfully read." ); }
		if ( (np_pwparam2!=null) && (!np_pwparam2.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam2					= Encryption.encrypt( np_pwparam2, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam2 = np_pwparam2_old;
		String				np_pwparam3				= gdRequest.getParameter( "np_pwparam3" );			if (np_pwparam3 != null) { gdRequest.log.info( "...np_pwparam3 successfully read." ); }
		String				np_pwparam3_old			= gdRequest.getParameter( "np_pwparam3-old" );		if (np_pwparam3_old != null) { gdRequest.log.info( "...np_pwparam3_old successfully read." ); }
		if ( (np_pwparam3!=null) && (!np_pwparam3.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam3					= Encryption.encrypt( np_pwparam3, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam3 = np_pwparam3_old;
		String				np_pwparam4				= gdRequest.getParameter( "np_pwparam4" );			if (np_pwparam4 != null) { gdRequest.log.info( "...np_pwparam4 successfully read." ); }
		String				np_pwparam4_old			= gdRequest.getParameter( "np_pwparam4-old" );		if (np_pwparam4_old != null) { gdRequest.log.info( "...np_pwparam4_old successfully read." ); }
		if ( (np_pwparam4!=null) && (!np_pwparam4.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam4					= Encryption.encrypt( np_pwparam4, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam4 = np_pwparam4_old;
		String				np_pwparam5				= gdRequest.getParameter( "np_pwparam5" );			if (np_pwparam5 != null) { gdRequest.log.info( "...np_pwparam5 successfully read." ); }
		String				np_pwparam5_old			= gdRequest.getParameter( "np_pwparam5-old" );		if (np_pwparam5_old != null) { gdRequest.log.info( "...np_pwparam5_old successfully read." ); }
		if ( (np_pwparam5!=null) && (!np_pwparam5.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam5					= Encryption.encrypt( np_pwparam5, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam5 = np_pwparam5_old;
		
		// create parameters as xml
		XML parameters = new XML( "parameters" );
		// The script file node comes first, before the generic parameters, in the parameters XML.
		parameters.appendNode( "scriptfile", existscriptfile );
		parameters.appendNode( "np_param1", np_param1 );
		parameters.appendNode( "np_param2", np_param2 );
		parameters.appendNode( "np_param3", np_param3 );
		parameters.appendNode( "np_param4", np_param4 );
		parameters.appendNode( "np_param5", np_param5 );
		parameters.appendNode( "np_param6", np_param6 );
		parameters.appendNode( "np_param7", np_param7 );
		parameters.appendNode( "np_param8", np_param8 );
		parameters.appendNode( "np_param9", np_param9 );
		parameters.appendNode( "np_param10", np_param10 );
		parameters.appendNode( "np_param11", np_param11 );
		parameters.appendNode( "np_param12", np_param12 );
		parameters.appendNode( "np_param13", np_param13 );
		parameters.appendNode( "np_param14", np_param14 );
		parameters.appendNode( "np_param15", np_param15 );
		parameters.appendNode( "np_pwparam1", np_pwparam1 );
		parameters.appendNode( "np_pwparam2", np_pwparam2 );
		parameters.appendNode( "np_pwparam3", np_pwparam3 );
		parameters.appendNode( "np_pwparam4", np_pwparam4 );
		parameters.appendNode( "np_pwparam5", np_pwparam5 );
		
		try
		{
			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine( dacsession, collectorengineid, null );
				if ( !daccollectorengine.isReady() )
					throw new DACException( "ERROR_CE_NOTREADY" );
				if ( !daccollectorengine.modifyNodeCollection( nodecollectionid, name, description, status, processingmode, threshold, parameters ) )
					throw new DACException( "ERROR_NODECOLLECTION_MODIFY" );
			}
			catch( DACException dace )
			{
				throw new Exception( dace.getLocalizedMessage() );
			}
			gdResponse.setSuccess( "SUCCESS_NODECOLLECTION_MODIFY" );
		}
		catch( Exception e )
		{
			gdResponse.setError( e.getLocalizedMessage() );
		}
		// Applied whether the modify succeeded or failed.
		gdResponse.setXMLLogFilter( "//parameters" );
	}
	
	/**
	 * Stores every file attached to the request as a "csv" collector file of the given collector,
	 * through collector engine "1".
	 */
	public void uploadResourceFile( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		gdRequest.log.info( "...uploadResourceFile:..." );
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		String				collectorengineid		= "1";
		// The engine is built before the connection check, but it is used only when the connector
		// reports no status error.
		DACCollectorEngine	daccollectorengine		= new DACCollectorEngine( dacsession, collectorengineid, null );
		String				collectorid				= gdRequest.getParameter( "collectorid" );
		gdRequest.log.info( "...collectorid: " + collectorid );
		
		// The connector to "1" is used here only to check the connection status before any upload.
		DACConnector dacconnector = new DACConnector( dacsession, "1" );
		//pruefe Verbindungsstatus:
		if ( !dacconnector.hasStatusError() ) // connected? --> now check response for attachments...
		{
			// get uploaded filenames
			List<String> lFiles = gdRequest.getFilenamesFromRequest();
			// When no files are attached, or the connector reports an error, no success or error
			// is set on the response at all.
			if ( lFiles.size() > 0 )
			{
				String		filename;
				byte[]		bFile;
				gdRequest.log.debug( "...attachments found." );
				for( Iterator<String> iter = lFiles.iterator() ; iter.hasNext() ; )
				{
					filename = iter.next();
					// The file content is looked up by the same name that is then used to store
					// it.
					bFile = gdRequest.getFileFromRequest( filename );				
					gdRequest.log.debug( "uploadCSVFile()...storing attachment as: " + filename );
					// Each file is uploaded and reported on its own, in request order. Every file
					// sets either "ERROR_UPLOAD" or "SUCCESS_UPLOAD" on the response.
					if ( !daccollectorengine.uploadCollectorFile( collectorid, filename, bFile, "csv" ) )
					{
						String message = "ERROR_UPLOAD";
						gdResponse.setError( message );
					}
					else
					{
						// With several files this is set once per successful file, after any error
						// set for an earlier file.
						gdResponse.setSuccess( "SUCCESS_UPLOAD" );
					}
				}
			}	
		}
	}



	private static String templatePath(String templateid) {
		String filename = Accounts.resourcepath + "database" +  File.separator + "CREATE_" + templateid + "V210.neo4j";
		Path base = Paths.get(Accounts.resourcepath + "database").toAbsolutePath().normalize();
		Path file = Paths.get(filename).toAbsolutePath().normalize();
		if (!file.startsWith(base)) {
			throw new IllegalArgumentException("templateid");
		}
		return filename;
	}

	public void executeScriptFile (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...executeScriptFile:...");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String scriptfile = gdRequest.getParameter("scriptfile");
		gdRequest.log.info("...scriptfile: " + scriptfile);
		String connectorid = DACConnector.getConnectorIDwithName (dacsession , "ScriptConnector");
		DACConnector connector = new DACConnector (dacsession, connectorid);
		String message = "";
		if (!connector.hasStatusError()) {
			if (!daccollectorengine.executeScriptfile(collectorid,scriptfile))  {
				message = "ERROR_EXECUTE_SCRIPT";
				gdResponse.setError(message);
			} else {
				gdResponse.setSuccess("SUCCESS_EXECUTE_SCRIPT");
			}
		}
	}	
	
	public void createNodeCollectionByTemplate (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...createNodeCollectionByTemplate:...");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		Boolean success = false;
		String message = "";

		String collectorengineid = "1";

		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String connector = gdRequest.getParameter("connector");
		gdRequest.log.info("...connector: " + connector);
		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("...systemid: " + systemid);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("collectorengineid",collectorengineid);
		mParameters.put("collectorid",collectorid);
		mParameters.put("systemid",systemid);

		try {
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1", null);
			XML xmlCollector = daccollectorengine.importNodecollectionFromFile(collectorid, null, templatePath(templateid), mParameters);
			gdRequest.log.info("...created NodeCollection: " + xmlCollector.getFirstChild());
			success = true;
			gdResponse.appendXML(xmlCollector.getFirstChild());
		} catch (Exception e) {
			message = "ERROR_NODECOLLECTION_CREATE";
		}
		if (success) {
			gdResponse.setSuccess("SUCCESS_NODECOLLECTION_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void createRelationCollectionByTemplate (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...createRelationCollectionByTemplate:...");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		Boolean success = false;
		String message = "";
		
		String collectorengineid = "1";
		
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String connector = gdRequest.getParameter("connector");
		gdRequest.log.info("...connector: " + connector);
		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("...systemid: " + systemid);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("collectorengineid",collectorengineid);
		mParameters.put("collectorid",collectorid);
		mParameters.put("systemid",systemid);

		try {
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1", null);
			XML xmlCollector = daccollectorengine.importRelationcollectionFromFile(collectorid, null, templatePath(templateid), mParameters);
			gdRequest.log.info("...created RelationCollection: " + xmlCollector.getFirstChild());
			success = true;
			gdResponse.appendXML(xmlCollector.getFirstChild());
		} catch (Exception e) {
			message = "ERROR_RELATIONCOLLECTION_CREATE";
		}
		if (success) {
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyLDAPRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		Boolean success = false;
		String  message = "";

		String collectorengineid     = "1";
		String relationcollectionid  = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name                  = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description           = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status                = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode        = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold             = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);

		String ldapbasedn            = gdRequest.getParameter("ldapbasedn");
		gdRequest.log.info("...ldapbasedn: " + ldapbasedn);
		String ldapfilter            = gdRequest.getParameter("ldapfilter");
		gdRequest.log.info("...ldapfilter: " + ldapfilter);
		String ldapscope             = gdRequest.getParameter("ldapscope");
		gdRequest.log.info("...ldapscope: " + ldapscope);
		String ldapattributes        = gdRequest.getParameter("ldapattributes");
		gdRequest.log.info("...ldapattributes: " + ldapattributes);

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("ldapbasedn",ldapbasedn);
		xmlParameters.appendNode("ldapfilter",ldapfilter);
		xmlParameters.appendNode("ldapscope",ldapscope);
		xmlParameters.appendNode("ldapattributes",ldapattributes);

		try {
			try {

				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		        if(!daccollectorengine.isReady()) {
		        	throw new DACException("ERROR_CE_NOTREADY");
		        }

				if (!daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters)) {
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
				}
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyJAVARelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		Boolean success = false;
		String  message = "";

		String collectorengineid     = "1";
		String relationcollectionid  = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name                  = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description           = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status                = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode        = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold             = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);

		String rp_param1             = gdRequest.getParameter("rp_param1");
		gdRequest.log.info("...rp_param1: " + rp_param1);
		String rp_param2             = gdRequest.getParameter("rp_param2");
		gdRequest.log.info("...rp_param2: " + rp_param2);
		String rp_param3             = gdRequest.getParameter("rp_param3");
		gdRequest.log.info("...rp_param3: " + rp_param3);
		String rp_param4             = gdRequest.getParameter("rp_param4");
		gdRequest.log.info("...rp_param4: " + rp_param4);
		String rp_param5             = gdRequest.getParameter("rp_param5");
		gdRequest.log.info("...rp_param5: " + rp_param5);
		String rp_param6             = gdRequest.getParameter("rp_param6");
		gdRequest.log.info("...rp_param6: " + rp_param6);
		String rp_param7             = gdRequest.getParameter("rp_param7");
		gdRequest.log.info("...rp_param7: " + rp_param7);
		String rp_param8             = gdRequest.getParameter("rp_param8");
		gdRequest.log.info("...rp_param8: " + rp_param8);
		String rp_param9             = gdRequest.getParameter("rp_param9");
		gdRequest.log.info("...rp_param9: " + rp_param9);
		String rp_param10            = gdRequest.getParameter("rp_param10");
		gdRequest.log.info("...rp_param10: " + rp_param10);
		String rp_param11            = gdRequest.getParameter("rp_param11");
		gdRequest.log.info("...rp_param11: " + rp_param11);
		String rp_param12            = gdRequest.getParameter("rp_param12");
		gdRequest.log.info("...rp_param12: " + rp_param12);
		String rp_param13            = gdRequest.getParameter("rp_param13");
		gdRequest.log.info("...rp_param13: " + rp_param13);
		String rp_param14            = gdRequest.getParameter("rp_param14");
		gdRequest.log.info("...rp_param14: " + rp_param14);
		String rp_param15            = gdRequest.getParameter("rp_param15");
		gdRequest.log.info("...rp_param15: " + rp_param15);

		String rp_pwparam1           = gdRequest.getParameter("rp_pwparam1");
		if (rp_pwparam1 != null) {
			gdRequest.log.info("...rp_pwparam1 successfully read.");
		}
		String rp_pwparam1_old       = gdRequest.getParameter("rp_pwparam1-old");
		if (rp_pwparam1_old != null) {
			gdRequest.log.info("...rp_pwparam1_old successfully read.");
		}
		if ((rp_pwparam1 != null) && !rp_pwparam1.equalsIgnoreCase("")) {
			try { rp_pwparam1 = Encryption.encrypt(rp_pwparam1,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam1 = rp_pwparam1_old;
		}

		String rp_pwparam2            = gdRequest.getParameter("rp_pwparam2");
		if (rp_pwparam2 != null) {
			gdRequest.log.info("...rp_pwparam2 successfully read.");
		}
		String rp_pwparam2_old       = gdRequest.getParameter("rp_pwparam2-old");
		if (rp_pwparam2_old != null) {
			gdRequest.log.info("...rp_pwparam2_old successfully read.");
		}
		if ((rp_pwparam2 != null) && !rp_pwparam2.equalsIgnoreCase("")) {
			try { rp_pwparam2 = Encryption.encrypt(rp_pwparam2,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam2 = rp_pwparam2_old;
		}

		String rp_pwparam3            = gdRequest.getParameter("rp_pwparam3");
		if (rp_pwparam3 != null) {
			gdRequest.log.info("...rp_pwparam3 successfully read.");
		}
		String rp_pwparam3_old       = gdRequest.getParameter("rp_pwparam3-old");
		if (rp_pwparam3_old != null) {
			gdRequest.log.info("...rp_pwparam3_old successfully read.");
		}
		if ((rp_pwparam3 != null) && !rp_pwparam3.equalsIgnoreCase("")) {
			try { rp_pwparam3 = Encryption.encrypt(rp_pwparam3,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam3 = rp_pwparam3_old;
		}

		String rp_pwparam4            = gdRequest.getParameter("rp_pwparam4");
		if (rp_pwparam4 != null) {
			gdRequest.log.info("...rp_pwparam4 successfully read.");
		}
		String rp_pwparam4_old       = gdRequest.getParameter("rp_pwparam4-old");
		if (rp_pwparam4_old != null) {
			gdRequest.log.info("...rp_pwparam4_old successfully read.");
		}
		if ((rp_pwparam4 != null) && !rp_pwparam4.equalsIgnoreCase("")) {
			try { rp_pwparam4 = Encryption.encrypt(rp_pwparam4,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam4 = rp_pwparam4_old;
		}

		String rp_pwparam5            = gdRequest.getParameter("rp_pwparam5");
		if (rp_pwparam5 != null) {
			gdRequest.log.info("...rp_pwparam5 successfully read.");
		}
		String rp_pwparam5_old       = gdRequest.getParameter("rp_pwparam5-old");
		if (rp_pwparam5_old != null) {
			gdRequest.log.info("...rp_pwparam5_old successfully read.");
		}
		if ((rp_pwparam5 != null) && !rp_pwparam5.equalsIgnoreCase("")) {
			try { rp_pwparam5 = Encryption.encrypt(rp_pwparam5,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam5 = rp_pwparam5_old;
		}

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("rp_param1",rp_param1);
		xmlParameters.appendNode("rp_param2",rp_param2);
		xmlParameters.appendNode("rp_param3",rp_param3);
		xmlParameters.appendNode("rp_param4",rp_param4);
		xmlParameters.appendNode("rp_param5",rp_param5);
		xmlParameters.appendNode("rp_param6",rp_param6);
		xmlParameters.appendNode("rp_param7",rp_param7);
		xmlParameters.appendNode("rp_param8",rp_param8);
		xmlParameters.appendNode("rp_param9",rp_param9);
		xmlParameters.appendNode("rp_param10",rp_param10);
		xmlParameters.appendNode("rp_param11",rp_param11);
		xmlParameters.appendNode("rp_param12",rp_param12);
		xmlParameters.appendNode("rp_param13",rp_param13);
		xmlParameters.appendNode("rp_param14",rp_param14);
		xmlParameters.appendNode("rp_param15",rp_param15);
		xmlParameters.appendNode("rp_pwparam1",rp_pwparam1);
		xmlParameters.appendNode("rp_pwparam2",rp_pwparam2);
		xmlParameters.appendNode("rp_pwparam3",rp_pwparam3);
		xmlParameters.appendNode("rp_pwparam4",rp_pwparam4);
		xmlParameters.appendNode("rp_pwparam5",rp_pwparam5);

		try {
			try {

				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		        if(!daccollectorengine.isReady()) {
		        	throw new DACException("ERROR_CE_NOTREADY");
		        }

				if (!daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters)) {
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
				}
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyJDBCRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		Boolean success = false;
		String  message = "";

		String collectorengineid     = "1";
		String relationcollectionid  = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name                  = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description           = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status                = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode        = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold             = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);

		String sqlquery              = gdRequest.getParameter("sqlquery");
		String encodedsqlquery       = gdRequest.getParameter("encodedsqlquery");
		gdRequest.log.info("...sqlquery: " + sqlquery);
        String sqlcode = new String(Base64.getDecoder().decode(encodedsqlquery), StandardCharsets.UTF_8);
		sqlcode = sqlcode.replace("'","\\'").replace("\n","\\n").replace("\r","\\r").replace("\t","\\t").replace("\f","\\f");
		gdRequest.log.info("...sqlcode: " + sqlcode);

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("sqlquery",sqlquery);

		try {
			try {

				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		        if(!daccollectorengine.isReady()) {
		        	throw new DACException("ERROR_CE_NOTREADY");
		        }

				if (!daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters)) {
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
				}
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

  /*
 * Gadget page handlers that read request parameters, call the collector engine to modify
 * or query relation collections, whitelists, blacklists and skip properties, and return
 * the results as XML or messages.
 */


	public void modifyScriptRelationCollection(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		Boolean success = false;
		
		String message = "";
		
		String collectorengineid = "1";
		
		String relationcollectionid = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);
		String existscriptfile = gdRequest.getParameter("existscriptfile");
		gdRequest.log.info("...existscriptfile: " + existscriptfile);
		String rp_param1 = gdRequest.getParameter("rp_param1");
		gdRequest.log.info("...rp_param1: " + rp_param1);
		String rp_param2 = gdRequest.getParameter("rp_param2");
		gdRequest.log.info("...rp_param2: " + rp_param2);
		String rp_param3 = gdRequest.getParameter("rp_param3");
		gdRequest.log.info("...rp_param3: " + rp_param3);
		String rp_param4 = gdRequest.getParameter("rp_param4");
		gdRequest.log.info("...rp_param4: " + rp_param4);
		String rp_param5 = gdRequest.getParameter("rp_param5");
		gdRequest.log.info("...rp_param5: " + rp_param5);
		String rp_param6 = gdRequest.getParameter("rp_param6");
		gdRequest.log.info("...rp_param6: " + rp_param6);
		String rp_param7 = gdRequest.getParameter("rp_param7");
		gdRequest.log.info("...rp_param7: " + rp_param7);
		String rp_param8 = gdRequest.getParameter("rp_param8");
		gdRequest.log.info("...rp_param8: " + rp_param8);
		String rp_param9 = gdRequest.getParameter("rp_param9");
		gdRequest.log.info("...rp_param9: " + rp_param9);
		String rp_param10 = gdRequest.getParameter("rp_param10");
		gdRequest.log.info("...rp_param10: " + rp_param10);
		String rp_param11 = gdRequest.getParameter("rp_param11");
		gdRequest.log.info("...rp_param11: " + rp_param11);
		String rp_param12 = gdRequest.getParameter("rp_param12");
		gdRequest.log.info("...rp_param12: " + rp_param12);
		String rp_param13 = gdRequest.getParameter("rp_param13");
		gdRequest.log.info("...rp_param13: " + rp_param13);
		String rp_param14 = gdRequest.getParameter("rp_param14");
		gdRequest.log.info("...rp_param14: " + rp_param14);
		String rp_param15 = gdRequest.getParameter("rp_param15");
		gdRequest.log.info("...rp_param15: " + rp_param15);
		
		String rp_pwparam1 = gdRequest.getParameter("rp_pwparam1");
		if (rp_pwparam1 != null)
			gdRequest.log.info("...rp_pwparam1 successfully read.");
		String rp_pwparam1_old = gdRequest.getParameter("rp_pwparam1-old");
		if (rp_pwparam1_old != null)
			gdRequest.log.info("...rp_pwparam1_old successfully read.");
		if (rp_pwparam1 != null && !rp_pwparam1.equalsIgnoreCase("")) 
			try { rp_pwparam1 = Encryption.encrypt(rp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam1 = rp_pwparam1_old;
		String rp_pwparam2 = gdRequest.getParameter("rp_pwparam2");
		if (rp_pwparam2 != null)
			gdRequest.log.info("...rp_pwparam2 successfully read.");
		String rp_pwparam2_old = gdRequest.getParameter("rp_pwparam2-old");
		if (rp_pwparam2_old != null)
			gdRequest.log.info("...rp_pwparam2_old successfully read.");
		if (rp_pwparam2 != null && !rp_pwparam2.equalsIgnoreCase("")) 
			try { rp_pwparam2 = Encryption.encrypt(rp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam2 = rp_pwparam2_old;
		String rp_pwparam3 = gdRequest.getParameter("rp_pwparam3");
		if (rp_pwparam3 != null)
			gdRequest.log.info("...rp_pwparam3 successfully read.");
		String rp_pwparam3_old = gdRequest.getParameter("rp_pwparam3-old");
		if (rp_pwparam3_old != null)
			gdRequest.log.info("...rp_pwparam3_old successfully read.");
		if (rp_pwparam3 != null && !rp_pwparam3.equalsIgnoreCase("")) 
			try { rp_pwparam3 = Encryption.encrypt(rp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam3 = rp_pwparam3_old;
		String rp_pwparam4 = gdRequest.getParameter("rp_pwparam4");
		if (rp_pwparam4 != null)
			gdRequest.log.info("...rp_pwparam4 successfully read.");
		String rp_pwparam4_old = gdRequest.getParameter("rp_pwparam4-old");
		if (rp_pwparam4_old != null)
			gdRequest.log.info("...rp_pwparam4_old successfully read.");
		if (rp_pwparam4 != null && !rp_pwparam4.equalsIgnoreCase("")) 
			try { rp_pwparam4 = Encryption.encrypt(rp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam4 = rp_pwparam4_old;
		String rp_pwparam5 = gdRequest.getParameter("rp_pwparam5");
		if (rp_pwparam5 != null)
			gdRequest.log.info("...rp_pwparam5 successfully read.");
		String rp_pwparam5_old = gdRequest.getParameter("rp_pwparam5-old");
		if (rp_pwparam5_old != null)
			gdRequest.log.info("...rp_pwparam5_old successfully read.");
		if (rp_pwparam5 != null && !rp_pwparam5.equalsIgnoreCase("")) 
			try { rp_pwparam5 = Encryption.encrypt(rp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam5 = rp_pwparam5_old;

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("scriptfile", existscriptfile);
		xmlParameters.appendNode("rp_param1", rp_param1);
		xmlParameters.appendNode("rp_param2", rp_param2);
		xmlParameters.appendNode("rp_param3", rp_param3);
		xmlParameters.appendNode("rp_param4", rp_param4);
		xmlParameters.appendNode("rp_param5", rp_param5);
		xmlParameters.appendNode("rp_param6", rp_param6);
		xmlParameters.appendNode("rp_param7", rp_param7);
		xmlParameters.appendNode("rp_param8", rp_param8);
		xmlParameters.appendNode("rp_param9", rp_param9);
		xmlParameters.appendNode("rp_param10", rp_param10);
		xmlParameters.appendNode("rp_param11", rp_param11);
		xmlParameters.appendNode("rp_param12", rp_param12);
		xmlParameters.appendNode("rp_param13", rp_param13);
		xmlParameters.appendNode("rp_param14", rp_param14);
		xmlParameters.appendNode("rp_param15", rp_param15);
		xmlParameters.appendNode("rp_pwparam1", rp_pwparam1);
		xmlParameters.appendNode("rp_pwparam2", rp_pwparam2);
		xmlParameters.appendNode("rp_pwparam3", rp_pwparam3);
		xmlParameters.appendNode("rp_pwparam4", rp_pwparam4);
		xmlParameters.appendNode("rp_pwparam5", rp_pwparam5);

		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");
				
				
				success = dcockpit.modifyRelationCollection(relationcollectionid, name, 
						description, status, processingmode, threshold, xmlParameters);
				if (success) {
				} else
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
	
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
			
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
			
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getFiltering(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getFiltering...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);

		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getFiltering(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
			
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getWhitelist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getWhitelist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getWhitelist(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getBlacklist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getBlacklist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getBlacklist(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getSkipProperties(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getSkipProperties...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getSkipproperties(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyWhitelist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		Boolean success = false;
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("modifyWhitelist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		String whitelistname = gdRequest.getParameter("whitelistname");
		gdRequest.log.info("...whitelistname: " + whitelistname);
		String whitelistrule = gdRequest.getParameter("whitelistrule");
		whitelistrule = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedwhitelistrule")),
				StandardCharsets.UTF_8);
		gdRequest.log.info("...whitelistrule: " + whitelistrule);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				success = dcockpit.modifyWhitelist(type, id, whitelistname, whitelistrule);
				if (success)
					gdResponse.setSuccess("SUCCESS_WHITELIST_MODIFY");
				else
					gdResponse.setError("ERROR_WHITELIST_MODIFY");
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyBlacklist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		Boolean success = false;
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("modifyBlacklist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		String blacklistname = gdRequest.getParameter("blacklistname");
		gdRequest.log.info("...blacklistname: " + blacklistname);
		String blacklistrule = gdRequest.getParameter("blacklistrule");
		blacklistrule = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedblacklistrule")),
				StandardCharsets.UTF_8);
		gdRequest.log.info("...blacklistrule: " + blacklistrule);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				success = dcockpit.modifyBlacklist(type, id, blacklistname, blacklistrule);
				if (success)
					gdResponse.setSuccess("SUCCESS_BLACKLIST_MODIFY");
				else
					gdResponse.setError("ERROR_BLACKLIST_MODIFY");
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifySkipProperties(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		Boolean success = false;
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("modifySkipProperties...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		String skipproperties = gdRequest.getParameter("skipproperties");
		gdRequest.log.info("...skipproperties: " + skipproperties);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				success = dcockpit.modifySkipproperties(type, id, skipproperties);
				if (success)
					gdResponse.setSuccess("SUCCESS_SKIPPROPERTIES_MODIFY");
				else
					gdResponse.setError("ERROR_SKIPPROPERTIES_MODIFY");
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
		
	}

	public void testConvertingJS(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction daction = new DACAction(dacsession);
		
		gdRequest.log.info("testConvertingJS...[running]");
		
		String input = gdRequest.getParameter("input");
		gdRequest.log.info("...input: " + input);
		String convertingcodetemp = gdRequest.getParameter("convertingcode");
		gdRequest.log.info("...convertingcode: " + convertingcodetemp);
		String convertingcode = new String(Base64.getDecoder().decode(convertingcodetemp), 
				StandardCharsets.UTF_8);
		gdRequest.log.info("...convertingcode: " + convertingcode);
		
		gdResponse.appendXML(DataHelper.testConvertingJS(input, convertingcode));
		
	}

	public void testConvertingMethod(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction daction = new DACAction(dacsession);
		
		String collectorengineid = "1";
		
		gdRequest.log.info("testConvertingMethod...[running]");
		
		String input = gdRequest.getParameter("input");
		gdRequest.log.info("...input: " + input);
		String convertingmethode = gdRequest.getParameter("convertingmethode");
		gdRequest.log.info("...convertingmethode: " + convertingmethode);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.testConvertingMethod(collectorengineid, input, convertingmethode);
				gdRequest.log.info("...response: " + xmlResponse);
				
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
	}

  /*
 * Page class that handles gadget requests.
 */
  
    public void getConvertingMethods
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: gibt die Converting Methods zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String collectorengineid = "1";
        gdRequest.log.info("getConvertingMethods...[running]");
        try {
            try {
                // The collector engine id is fixed to "1"; the same id is passed to the engine
                // constructor and to getConvertingMethods.
                DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession , collectorengineid, null);
                if(daccollectorengine.isReady()) {
                    XML response = daccollectorengine.getConvertingMethods(collectorengineid);
                    gdRequest.log.info("...response: " + response);
                    // A null response appends nothing and sets no error, so the caller gets an
                    // empty result that is not marked as failed.
                    if (response != null) gdResponse.appendXML(response);
                } else {
                    throw new DACException("ERROR_CE_NOTREADY");
                }
            } catch (DACException e) {
                // DACException is rewrapped as a plain Exception so that a single outer handler
                // turns both errors into setError with the localized message. Without the outer
                // catch the method would need a throws clause.
                throw new Exception(e.getLocalizedMessage());
            }
        } catch (Exception e) {
            gdResponse.setError(e.getLocalizedMessage());
        }
    }
    
    public void searchForPerson
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: sucht Personen mit dem vollen Namen und gibt sie zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        // The search name is lowercased before the lookup. A missing "name" parameter throws
        // NullPointerException before the try is reached.
        String name = gdRequest.getParameter("name").toLowerCase();
        gdRequest.log.info("...name:"+name );
       
        try {
            XML xmlsearchForPerson = action.getPersonhelper().findPersonsWithFullName(name);
            gdResponse.appendXML(xmlsearchForPerson);
            gdRequest.log.info("...xmlsearchForEntraIDSecurityPrincipal:" + xmlsearchForPerson);
        } catch (DACException e) {
            
            // On DACException only the stack trace is printed. The response is left without data
            // or an error.
            e.printStackTrace();
        }
        
    }

    public void getConvertingcodeForTest
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: gibt die Converting Codes für den Test zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        String convertingcode = "";
        String encodedconvertingcode = gdRequest.getParameter("encodedconvertingcode");
        // Without the parameter the temp node contains an empty string. Invalid Base64 makes
        // decode throw IllegalArgumentException, which is not caught here.
        if (encodedconvertingcode != null) {
            convertingcode = new String(Base64.getDecoder().decode(encodedconvertingcode),StandardCharsets.UTF_8);
        }
        gdRequest.log.info("...convertingcode: " + convertingcode);
        XML converting = new XML("convertingcodetemp");
        converting.setText(convertingcode);
        gdResponse.appendXML(converting);
        gdRequest.log.info("...converting:" + converting);
    }
    
    public void getReportsSummary
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt die Summary aller Reports zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String reportpackagecategory = gdRequest.getParameter("reportpackagecategory"); 
        String reportcategory = gdRequest.getParameter("reportcategory"); 
        // The target is always the logged-in person from the session, not a request parameter, so
        // callers can only ask about their own reports.
        String targetobjectid = dacsession.personglobaluniqueid();
        gdRequest.log.info("...[running]");
        gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
        gdRequest.log.info("reportcategory: " + reportcategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlReportsSummary = action.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);
        gdResponse.appendXML(xmlReportsSummary);
    }
    
    public void getReportsOverview
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt ein Overview aller Reports zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        String language = gdSession.getLanguage();
        String reportpackagecategory = gdRequest.getParameter("reportpackagecategory"); 
        String reportcategory = gdRequest.getParameter("reportcategory"); 
        String targetobjectid = dacsession.personglobaluniqueid();
        gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
        gdRequest.log.info("reportcategory: " + reportcategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlReportsOverview = action.getReportsOverview(targetobjectid, reportpackagecategory, reportcategory, language);
        gdResponse.appendXML(xmlReportsOverview);
    }
  
    public void getReportpackages
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            )
    {
        // --------------------------------------------------
        // :description: gibt alle Reportpackages mit möglichen Updates zurück
        // --------------------------------------------------
      
        String category = gdRequest.getParameter("category");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        // Report engine id "1" is fixed here, in the same way as in the install, create and update
        // methods.
        DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
        if(!dacreportengine.hasStatusError()) {
            XML xml = action.getReportpackage(null, category, null, null);
            // hier muss ich jetzt prüfen ob die Reportpackages eine neue Version in dem Quellverzeichnis haben
            xml.getElementStream().forEach(element -> {
                XML test = new XML(element);
                // findNode(...).getText() is called on every element without a null check, so each
                // element must contain name, category and version nodes.
                String name = test.findNode("name").getText();
                String cat = test.findNode("category").getText();
                String version = test.findNode("version").getText();
                // The import directory is rebuilt for every element, although it never changes
                // between iterations.
                String importdirectory = Accounts.resourcepath + "reportpackages/";
                // Check ob es eine neue Version in dem Resourcedir gibt
                XML definitionxml = action.getReportpackageDefinition(importdirectory, cat, name);
                if (definitionxml != null && definitionxml.hasNodes()) {
                    String newversion = definitionxml.getValue("version");
                    // Any difference in the version string, ignoring case, counts as an update,
                    // whether the resource version is higher or lower. An update element wraps the
                    // full resource definition.
                    if (!newversion.equalsIgnoreCase(version)) {
                        XML updatexml = new XML("update");
                        updatexml.appendXML(definitionxml);
                        test.appendXML(updatexml);
                    }
                }
            });
            gdResponse.appendXML(xml);
        } else {
            gdResponse.setError("ERROR_REPORTENGINE_NOTREADY");
        }
    }
 
    public void getInstallableReportpackages
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws Exception
    {
        // --------------------------------------------------
        // :description: erzeugt aus dem Resource-Dir die verfügbaren Reportpackages und gibt diese zurück
        // --------------------------------------------------
        String category = gdRequest.getParameter("category");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
        if(!dacreportengine.hasStatusError()) {
            List<String>importdirectories = new ArrayList<>();
            DACAction action = new DACAction(dacsession);
            importdirectories.add(Accounts.resourcepath + "reportpackages/");
            XML xml = action.getInstallableReportpackages(importdirectories, category, null, null);
            gdResponse.appendXML(xml);
        } else {
            gdResponse.setError("ERROR_REPORTENGINE_NOTREADY");
        }
    }
    
    public void getReportpackageDefinition
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws Exception
    {
        // --------------------------------------------------
        // :description: liest das package.xml aus und gibt es zurück
        // --------------------------------------------------
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String importdirectory = Accounts.resourcepath + "reportpackages/";
        // Both category and name are checked against the same directory before either is used to
        // build a path, so neither can move the lookup out of the reportpackages folder. A failed
        // check throws instead of writing an error into the response.
        if (!isSingleName(importdirectory, category) || !isSingleName(importdirectory, name)) {
            throw new IllegalArgumentException("invalid reportpackage category or name");
        }
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        XML xml = action.getReportpackageDefinition(importdirectory, category, name);
        gdRequest.log.info("xml: " + xml);
        gdResponse.appendXML(xml);
    }
    
    public void deleteReportpackage
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) 
    {
        // --------------------------------------------------
        // :description: löscht ein Reportpackage und gibt den Status zurück
        // --------------------------------------------------
        gdRequest.log.info("...running()");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        String reportpackageid = gdRequest.getParameter("reportpackageid");
        gdRequest.log.info("...deleting reportpackage with id: " + reportpackageid);
        
        // A null returned by deleteReportpackage would throw when unboxed in the if.
        Boolean success = action.deleteReportpackage(reportpackageid);
        if (success) {
            gdResponse.setSuccess("SUCCESS_REPORTPACKAGE_DELETE");
        } else {
            gdResponse.setError("ERROR_REPORTPACKAGE_DELETE");
        }
    }
    
    public void createReportpackage
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            )throws Exception
    {
        // --------------------------------------------------
        // :description: erzeugt ein Reportpackage, importiert dessen Reports und gibt den Status zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String message = "";
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String importdirectory = "";
        
       
        String reportpackagebasepath = Accounts.gdConfig.getParameter("reportpackagebasepath", "development");
        
        // A configured, non-empty reportpackagebasepath takes precedence. Example: base "/dev" and
        // category "hr" give "/dev" + separator + "daccord-hr-reports" + separator. Otherwise the
        // shared resource directory is used, as in the other report package methods.
        if (reportpackagebasepath != null && !reportpackagebasepath.equalsIgnoreCase("")) {
            // The category is put into the directory name here, before isSingleName runs. The
            // later check only compares category as one child of that already-built directory.
            importdirectory = reportpackagebasepath + File.separator + "daccord-" + category + "-reports" + File.separator;
        } else {
            importdirectory = Accounts.resourcepath + "reportpackages/";
        }
        try {
            // This check runs inside the try, so a rejected category or name ends in the generic
            // ERROR_REPORTENGINE_NOTREADY error rather than a distinct message.
            if (!isSingleName(importdirectory, category) || !isSingleName(importdirectory, name)) {
                throw new IllegalArgumentException("invalid reportpackage category or name");
            }
            DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
            if(!dacreportengine.hasStatusError()) {
                DACAction action = new DACAction(dacsession);
                gdRequest.log.info("...creating new reportpackage with category: " + category + " and name: " + name);
                XML xmlReportpackage = action.createReportpackage(importdirectory, category, name);
                gdRequest.log.info("...created reportpackage: " + xmlReportpackage);
                String reportpackageid = xmlReportpackage.getValue("reportpackageid");
                gdRequest.log.info("...created reportpackageid: " + reportpackageid);
                Map<String,Object>mParameters = new HashMap<>();
                mParameters.put("reportengineid","1");
                mParameters.put("reportpackageid",reportpackageid);
                // Reports are imported only after createReportpackage has returned an id. Each
                // imported report is tied to the new package through reportpackageid in
                // mParameters.
                XML xmlReports = dacreportengine.importReportsFromDirectory(importdirectory,category,name,mParameters);
                gdRequest.log.info("...created Reports: " + xmlReports);
                message = "SUCCESS_REPORTPACKAGE_CREATE";
                success = true;
            } else {
                message = "ERROR_REPORTENGINE_NOTREADY";
                success = false;
            }
        } catch (Exception e) {
            // Every exception, including the name check and a failed create or import, ends up as
            // the same engine-not-ready error. A package created just before a failed import is
            // not removed here.
            message = "ERROR_REPORTENGINE_NOTREADY";
            e.printStackTrace();
        }
        if (success) {
            gdResponse.setSuccess(message);
        } else {
            gdResponse.setError(message);
        }
    }

    public void updateReportpackage
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            )throws Exception
    {
        // --------------------------------------------------
        // :description: updated ein Reportpackage und gibt status zurück
        // :description: die Übergebenen reportids werden neu importiert
        // --------------------------------------------------
        gdRequest.log.info("...update Reports: ");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success = false;
        String message = "";
        String category = gdRequest.getParameter("category");
        String name = gdRequest.getParameter("name");
        String reportids = gdRequest.getParameter("reportids");
        String reportpackageid = gdRequest.getParameter("reportpackageid");
        // A missing reportids parameter throws NullPointerException outside the try, so it escapes
        // the method instead of producing an error response. An empty string splits into one empty
        // id, so the loop still runs once.
        String[] reportidarr = reportids.split(",");
        // Updates read from accountpackages, while create, list and definition lookups use
        // reportpackages. Changing one of these directories affects only that operation.
        String importdirectory = Accounts.resourcepath + "accountpackages/";
 
        try {
            if (!isSingleName(importdirectory, category) || !isSingleName(importdirectory, name)) {
                throw new IllegalArgumentException("invalid reportpackage category or name");
            }
            DACReportEngine dacreportengine = new DACReportEngine(dacsession , "1", null);
            if(!dacreportengine.hasStatusError()) {
                DACAction action = new DACAction(dacsession);
                Map<String,Object>mParameters = new HashMap<>();
                mParameters.put("reportengineid","1");
                mParameters.put("reportpackageid",reportpackageid);
                if (reportidarr != null && reportidarr.length > 0) {
                    // New reports are imported one by one before the bulk update and the
                    // package.xml update. The order means updateReportsFromDirectory also sees the
                    // freshly imported reports.
                    for(int i = 0;i < reportidarr.length;i++) {
                        dacreportengine.importNewReportFromDirectory(importdirectory,category,name,reportidarr[i],mParameters);
                    }
                }
                dacreportengine.updateReportsFromDirectory(importdirectory,category,name,mParameters);
                // package.xml updaten
                action.updateReportpackage(importdirectory, category, name);
                message = "SUCCESS_REPORTPACKAGE_UPDATE";
                success = true;
            } else {
                message = "ERROR_REPORTENGINE_NOTREADY";
                success = false;
            }
        } catch (Exception e) {
            message = "ERROR_REPORTENGINE_NOTREADY";
            e.printStackTrace();
        }
        if (success) {
            gdResponse.setSuccess(message);
        } else {
            gdResponse.setError(message);
        }
    }
    
    public void filterHistoryForAccount
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt die gefilterten Historyevents zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        gdRequest.log.info("...[running]");
        String startdate = gdRequest.getParameter("ftStartdate");
        String enddate = gdRequest.getParameter("ftEnddate");
        String historycategorylevel1 = gdRequest.getParameter("ftHistoryCategoryLevel1");
        String historycategorylevel2 = gdRequest.getParameter("ftHistoryCategoryLevel2");
        String historycategorylevel3 = gdRequest.getParameter("ftHistoryCategoryLevel3");
        String name = gdRequest.getParameter("ftSearchstring");
        String view = gdRequest.getParameter("ftView");
        String systemid = gdRequest.getParameter("ftSystemid");
        
        if (name != null) {
            name = name.toLowerCase();
        }
        String eventtype = gdRequest.getParameter("ftEventtype");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        int pagesize = 10;
        int page = 1;
        // Blank page and size fall back to page 1 and 10 entries. A value that is not a number
        // throws NumberFormatException out of the method. Example: page=3 with size=20 requests
        // the third page of 20 events.
        if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        String sortfield = gdRequest.getParameter("sortfield");
        // The sortfield parameter is required, since a null value throws here. Name and
        // description are mapped to their lowercase fields, presumably so sorting ignores case;
        // any other value is passed on unchanged.
        if (sortfield.equalsIgnoreCase("name")) {
            sortfield = "namelow";
        } else if (sortfield.equalsIgnoreCase("description")) {
            sortfield = "descriptionlow";
        }
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");
        gdRequest.log.info("...name: " + name);
        gdRequest.log.info("...systemid: " + systemid);
        gdRequest.log.info("...startdate: " + startdate);
        gdRequest.log.info("...enddate: " + enddate);
        gdRequest.log.info("...historycategorylevel1: " + historycategorylevel1);
        gdRequest.log.info("...historycategorylevel2: " + historycategorylevel2);
        gdRequest.log.info("...historycategorylevel3: " + historycategorylevel3);
        gdRequest.log.info("...eventtype: " + eventtype);
        gdRequest.log.info("...pagesize: " + pagesize);
        gdRequest.log.info("...page: " + page);
        gdRequest.log.info("...sortfield: " + sortfield);
        gdRequest.log.info("...sorttype: " + sorttype);
        gdRequest.log.info("...sortdirection: " + sortdirection);
        
        try {   
            
            // The null manager id and relation type make this the unrestricted variant of the
            // history filter. Only the two collection history event types are included.
            XML xmlHistory = action.getHistoryDataHelper().filterHistoryForAccount(null, null, systemid, startdate, enddate, historycategorylevel1, historycategorylevel2, historycategorylevel3, name, eventtype, pagesize, page, sortfield, sorttype, sortdirection, customproperties, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"), view);
            gdResponse.appendXML(xmlHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void filterHistoryForAccountResponsible
    (GadgetRequest gdRequest,
            GadgetSession gdSession,
            GadgetResponse gdResponse
            ) throws DACException
    {
        // --------------------------------------------------
        // :description: gibt die gefilterten Historyevents zurück
        // --------------------------------------------------
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACAction action = new DACAction(dacsession);
        gdRequest.log.info("...[running]");
        // The responsible variant limits history to the logged-in person acting as manager, with
        // the relation type taken from the request.
        String managerglobaluniqueid = dacsession.personglobaluniqueid();
        
        String managerrelationtype = gdRequest.getParameter("managerrelationtype");
        String startdate = gdRequest.getParameter("ftStartdate");
        String enddate = gdRequest.getParameter("ftEnddate");
        String historycategorylevel1 = gdRequest.getParameter("ftHistoryCategoryLevel1");
        String historycategorylevel2 = gdRequest.getParameter("ftHistoryCategoryLevel2");
        String historycategorylevel3 = gdRequest.getParameter("ftHistoryCategoryLevel3");
        String name = gdRequest.getParameter("ftSearchstring");
        String view = gdRequest.getParameter("ftView");
        String systemid = gdRequest.getParameter("ftSystemid");
        
        if (name != null) {
            name = name.toLowerCase();
        }
        String eventtype = gdRequest.getParameter("ftEventtype");
        String customproperties = gdRequest.getParameter("ftCustomproperties");
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        String sortfield = gdRequest.getParameter("sortfield");
        // As in filterHistoryForAccount, sortfield must be present and is mapped the same way.
        // Keep both methods in step when changing the parameters.
        if (sortfield.equalsIgnoreCase("name")) {
            sortfield = "namelow";
        } else if (sortfield.equalsIgnoreCase("description")) {
            sortfield = "descriptionlow";
        }
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");
        gdRequest.log.info("...managerglobaluniqueid: " + managerglobaluniqueid);
        gdRequest.log.info("...managerrelationtype: " + managerrelationtype);
        gdRequest.log.info("...name: " + name);
        gdRequest.log.info("...systemid: " + systemid);
        gdRequest.log.info("...startdate: " + startdate);
        gdRequest.log.info("...enddate: " + enddate);
        gdRequest.log.info("...historycategorylevel1: " + historycategorylevel1);
        gdRequest.log.info("...historycategorylevel2: " + historycategorylevel2);
        gdRequest.log.info("...historycategorylevel3: " + historycategorylevel3);
        gdRequest.log.info("...eventtype: " + eventtype);
        gdRequest.log.info("...pagesize: " + pagesize);
        gdRequest.log.info("...page: " + page);
        gdRequest.log.info("...sortfield: " + sortfield);
        gdRequest.log.info("...sorttype: " + sorttype);
        gdRequest.log.info("...sortdirection: " + sortdirection);
        
        try {   
            XML xmlHistory = action.getHistoryDataHelper().filterHistoryForAccount(managerglobaluniqueid, managerrelationtype, systemid, startdate, enddate, historycategorylevel1, historycategorylevel2, historycategorylevel3, name, eventtype, pagesize, page, sortfield, sorttype, sortdirection, customproperties, List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent"),view);
            gdResponse.appendXML(xmlHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when value names exactly one entry directly inside directory, so "a"
     * passes while "../a", "a/b" and "." fail, because the normalized result's parent must equal
     * the base. Example: base /r/reportpackages with value "../x" normalizes to /r/x, whose parent
     * /r differs from the base, so it fails.
     */
    private static boolean isSingleName(String directory, String value) {
        // Null or empty passes the check. With an empty value, resolve returns the base itself,
        // whose parent is not the base, so without this early return an absent parameter would be
        // rejected.
        if (value == null || value.isEmpty()) {
            return true;
        }
        try {
            // The base is normalized too, so a trailing slash or "./" in the configured path
            // cannot make the parent comparison fail for a valid name.
            Path base = Paths.get(directory).toAbsolutePath().normalize();
            Path resolved = base.resolve(value).normalize();
            return base.equals(resolved.getParent());
        } catch (InvalidPathException e) {
            return false;
        }
    }


  // These handlers read request parameters, call the data helpers for history and accounts,
  // and append the resulting XML to the response.

  
    /**
     * Filters history events for security objects across all owners. The first two arguments to
     * the helper are null, so no manager scope is applied. Only node and relation collection
     * events are requested, and the result is paged with 10 entries per page by default.
     */
    public void filterHistoryForSecurityObject(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession                     dacsession;
	DACAction                      dacaction;
	String                         startdate;
	String                         enddate;
	String                         historycategorylevel1;
	String                         historycategorylevel2;
	String                         historycategorylevel3;
	String                         name;
	String                         view;
	String                         eventtype;
	String                         customproperties;
	String                         systemid;
	String                         sortfield;
	String                         sorttype;
	String                         sortdirection;
	int                            pagesize;
	int                            page;
	XML                     xmlHistory;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	
	gdRequest.log.info( "...[running]" );
	
	startdate = gdRequest.getParameter( "ftStartdate" );
	enddate = gdRequest.getParameter( "ftEnddate" );	
	historycategorylevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
	historycategorylevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
	historycategorylevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );
	name = gdRequest.getParameter( "ftSearchstring" );	
	view = gdRequest.getParameter( "ftView" );
	systemid = gdRequest.getParameter( "ftSystemid" );
	// The search string is lowercased before the query, so "Smith" and "smith" filter the same
	// way. A missing parameter stays null.
	if ( name != null ) name = name.toLowerCase();
	eventtype = gdRequest.getParameter( "ftEventtype" );
	customproperties = gdRequest.getParameter( "ftCustomproperties" );

	
	pagesize = 10;
	page = 1;
	// Page and size stay at 1 and 10 when the parameter is absent or empty; any other text goes
	// through Integer.parseInt, so a non-numeric value such as "2a" throws NumberFormatException
	// before the query runs.
	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );
	
	sortfield = gdRequest.getParameter( "sortfield" );
	// The name and description sort keys are mapped to their "low" variants, matching the
	// lowercased search string so that sorting and filtering both work on lowercase values. Any
	// other sort field is passed on unchanged, compared without regard to case.
	if(sortfield.equalsIgnoreCase("name")) sortfield="namelow";
	else if(sortfield.equalsIgnoreCase("description")) sortfield="descriptionlow";

	sorttype = gdRequest.getParameter( "sorttype" );	
	sortdirection = gdRequest.getParameter( "sortdirection" );	
	
	
	
	gdRequest.log.info( "...name: " + name );	
	gdRequest.log.info( "...systemid: " + systemid );	
	gdRequest.log.info( "...startdate: " + startdate );	
	gdRequest.log.info( "...enddate: " + enddate );	
	gdRequest.log.info( "...historycategorylevel1: " + historycategorylevel1 );	
	gdRequest.log.info( "...historycategorylevel2: " + historycategorylevel2 );	
	gdRequest.log.info( "...historycategorylevel3: " + historycategorylevel3 );	
	gdRequest.log.info( "...eventtype: " + eventtype );	
	gdRequest.log.info( "...pagesize: " + pagesize );
	gdRequest.log.info( "...page: " + page );
	gdRequest.log.info( "...sortfield: " + sortfield );
	gdRequest.log.info( "...sorttype: " + sorttype );
	gdRequest.log.info( "...sortdirection: " + sortdirection );



	
	// Failures while building or appending the history XML are caught here and only printed, so
	// the caller gets a response with nothing appended for this call.
	try	{
			// Introduce filter
			xmlHistory = dacaction.getHistoryDataHelper().
					filterHistoryForSecurityObject(null, null,
							systemid,
							startdate, enddate,
							historycategorylevel1, historycategorylevel2, historycategorylevel3,
							name,
							eventtype,
							pagesize, page,
							sortfield, sorttype, sortdirection, 
							customproperties,
							List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent") , view);
			gdResponse.appendXML( xmlHistory );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	
	
    }

    
    /**
     * Same filter as filterHistoryForSecurityObject, limited to objects tied to the logged-in
     * person. The manager id always comes from the DAC session, never from the request. The
     * relation type is read from the request.
     */
    public void filterHistoryForSecurityObjectResponsible(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    	DACSession                     dacsession;
    	DACAction                      dacaction;
    	String                         managerglobaluniqueid;
    	String                         managerrelationtype;
    	String                         startdate;
    	String                         enddate;
    	String                         historycategorylevel1;
    	String                         historycategorylevel2;
    	String                         historycategorylevel3;
    	String                         name;
    	String                         view;
    	String                         eventtype;
    	String                         customproperties;
    	String                         systemid;
    	String                         sortfield;
    	String                         sorttype;
    	String                         sortdirection;
    	int                            pagesize;
    	int                            page;
    	XML                     xmlHistory;

    	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
    	dacaction = new DACAction( dacsession );
    	
    	gdRequest.log.info( "...[running]" );
    	
    	// The manager id is taken from the session so that a request parameter cannot widen the
    	// scope to another person.
    	managerglobaluniqueid = dacsession.personglobaluniqueid();
    	managerrelationtype = gdRequest.getParameter( "managerrelationtype" );
    	startdate = gdRequest.getParameter( "ftStartdate" );
    	enddate = gdRequest.getParameter( "ftEnddate" );	
    	historycategorylevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
    	historycategorylevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
    	historycategorylevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );
    	name = gdRequest.getParameter( "ftSearchstring" );	
    	view = gdRequest.getParameter( "ftView" );
    	systemid = gdRequest.getParameter( "ftSystemid" );
    	if ( name != null ) name = name.toLowerCase();
    	eventtype = gdRequest.getParameter( "ftEventtype" );
    	customproperties = gdRequest.getParameter( "ftCustomproperties" );

    	
    	pagesize = 10;
    	page = 1;
    	// Same paging defaults as in filterHistoryForSecurityObject: page 1 and size 10 unless a
    	// non-empty number is sent.
    	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
    	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );

    	sortfield = gdRequest.getParameter( "sortfield" );
    	// Sort key mapping matches filterHistoryForSecurityObject, so both views sort on the same
    	// stored fields.
    	if (sortfield.equalsIgnoreCase("name")) sortfield = "namelow";
    	else if (sortfield.equalsIgnoreCase("description")) sortfield = "descriptionlow";

    	sorttype = gdRequest.getParameter( "sorttype" );	
    	sortdirection = gdRequest.getParameter( "sortdirection" );	
    	
    	gdRequest.log.info( "...managerglobaluniqueid: " + managerglobaluniqueid );	
    	gdRequest.log.info( "...managerrelationtype: " + managerrelationtype );	
    	gdRequest.log.info( "...name: " + name );	
    	gdRequest.log.info( "...systemid: " + systemid );	
    	gdRequest.log.info( "...startdate: " + startdate );	
    	gdRequest.log.info( "...enddate: " + enddate );	
    	gdRequest.log.info( "...historycategorylevel1: " + historycategorylevel1 );	
    	gdRequest.log.info( "...historycategorylevel2: " + historycategorylevel2 );	
    	gdRequest.log.info( "...historycategorylevel3: " + historycategorylevel3 );	
    	gdRequest.log.info( "...eventtype: " + eventtype );	
    	gdRequest.log.info( "...pagesize: " + pagesize );
    	gdRequest.log.info( "...page: " + page );
    	gdRequest.log.info( "...sortfield: " + sortfield );
    	gdRequest.log.info( "...sorttype: " + sorttype );
    	gdRequest.log.info( "...sortdirection: " + sortdirection );

    	// Errors are printed and swallowed, so the response carries no history XML on failure.
    	try	{
    			// Introduce filter
    			xmlHistory = dacaction.getHistoryDataHelper().
    					filterHistoryForSecurityObject(
    							managerglobaluniqueid, managerrelationtype,
    							systemid,
    							startdate, enddate,
    							historycategorylevel1, historycategorylevel2, historycategorylevel3,
    							name,
    							eventtype,
    							pagesize, page,
    							sortfield, sorttype, sortdirection, 
    							customproperties,
    							List.of("NodeCollectionHistoryEvent","RelationCollectionHistoryEvent") , view);
    			gdResponse.appendXML( xmlHistory );
    		}
    		catch( Exception e ) {
    			e.printStackTrace();
    		}
    }
    
    /**
     * Returns initiator details for a single history event, localised to the session language.
     */
    public void getHistoryEntryActionInitiatorDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession          dacsession;
	DACAction           dacaction;
	String              languagecode;
	String              eventuniqueid;
	XML          xmlHistory;
	
	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	languagecode = gdSession.getLanguage();

	gdRequest.log.info( "...[running]" );

	eventuniqueid = gdRequest.getParameter( "eventuniqueid" );
	gdRequest.log.info( "...eventuniqueid: " + eventuniqueid );
	
	// Errors are printed and swallowed, so a missing or unknown event id yields an empty response.
	try	{
		xmlHistory = dacaction.getHistoryDataHelper().getHistoryEntryActionInitiatorDetails( eventuniqueid, languagecode );
		gdResponse.appendXML( xmlHistory );
	}
	catch( Exception e ) {
		
		e.printStackTrace();
		
	}
	
    }
    
    /**
     * Appends the integration packages first, then all properties of the Person node whose
     * uniqueid matches the request. The person lookup has its own try block, so a graph failure
     * still leaves the package XML in the response.
     */
    public void getIdentitySliderHeaderInfo(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    	DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
    	String uniqueid;
    	XML xmlIntegrationPackages;
    	XML xmlPersonDetails;
    	uniqueid = gdRequest.getParameter( "uniqueid" );
    	gdRequest.log.info( "...[running]" );
    	try {
   		 	xmlIntegrationPackages= DACIntegrationpackage.getIntegrationpackages(dacsession, gdSession.getLanguage());
	   		gdResponse.appendXML( xmlIntegrationPackages );
	   		try {
	   			xmlPersonDetails= Accounts.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "uniqueid", uniqueid);
	   			gdResponse.appendXML(xmlPersonDetails);
	   		}
	   		catch(GraphException e) { 	
	   			e.printStackTrace(); 
	   		}
    	}
    	catch( DACSessionException e ) {
    		gdRequest.log.error( "...[ERROR]: ", e );
    		gdResponse.setError();
    	}
    	
    }

    
    /**
     * The four category levels are passed through as received, with null where a level is not
     * sent, so the helper can narrow the category tree level by level.
     */
    public void getHistoryCategories(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession          dacsession;
	DACAction           dacaction;
	String              languagecode;
	XML          xmlHistoryCategories;
	String ftHistoryCategoryLevel0;
	String ftHistoryCategoryLevel1;
	String ftHistoryCategoryLevel2;
	String ftHistoryCategoryLevel3;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	languagecode = gdSession.getLanguage();
	
	gdRequest.log.info( "...[running]" );

	ftHistoryCategoryLevel0 = gdRequest.getParameter( "ftHistoryCategoryLevel0" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel0:" + ftHistoryCategoryLevel0 );
	ftHistoryCategoryLevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel1:" + ftHistoryCategoryLevel1 );
	ftHistoryCategoryLevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel2:" + ftHistoryCategoryLevel2 );
	ftHistoryCategoryLevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );	
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel3:" + ftHistoryCategoryLevel3 );
	
	xmlHistoryCategories = dacaction.getHistoryCategories( languagecode, ftHistoryCategoryLevel0, ftHistoryCategoryLevel1, ftHistoryCategoryLevel2, ftHistoryCategoryLevel3);	
	gdResponse.appendXML( xmlHistoryCategories );
	
    }

  
    /**
     * Same inputs as getHistoryCategories, but it asks for the level below the three given filter
     * levels. The log lines reuse the getHistoryCategories prefix.
     */
    public void getHistoryCategoriesLevel4(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
	DACSession          dacsession;
	DACAction           dacaction;
	String              languagecode;
	XML          xmlHistoryLevel;
	String ftHistoryCategoryLevel0;
	String ftHistoryCategoryLevel1;
	String ftHistoryCategoryLevel2;
	String ftHistoryCategoryLevel3;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACAction( dacsession );
	languagecode = gdSession.getLanguage();
	
	gdRequest.log.info( "...[running]" );

	ftHistoryCategoryLevel0 = gdRequest.getParameter( "ftHistoryCategoryLevel0" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel0:" + ftHistoryCategoryLevel0 );
	ftHistoryCategoryLevel1 = gdRequest.getParameter( "ftHistoryCategoryLevel1" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel1:" + ftHistoryCategoryLevel1 );
	ftHistoryCategoryLevel2 = gdRequest.getParameter( "ftHistoryCategoryLevel2" );
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel2:" + ftHistoryCategoryLevel2 );
	ftHistoryCategoryLevel3 = gdRequest.getParameter( "ftHistoryCategoryLevel3" );	
	gdRequest.log.info( "getHistoryCategories()...ftHistoryCategoryLevel3:" + ftHistoryCategoryLevel3 );
	
	xmlHistoryLevel = dacaction.getHistoryCategoriesLevel4( languagecode, ftHistoryCategoryLevel0, ftHistoryCategoryLevel1, ftHistoryCategoryLevel2, ftHistoryCategoryLevel3);
	gdResponse.appendXML( xmlHistoryLevel );
	
    }

    /**
     * Account matrix filter for all accounts. Name filters are lowercased only when non-empty, so
     * null and "" reach the helper unchanged.
     */
    public void filterPermissionsForMatrixAccountsView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
	DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	DACActionAccounts dacaction = new DACActionAccounts ( dacsession );	
	XML  xmlResponse;	
	String systemids;
	String surname;
	String givenname;
	String responsibility;
	String usertype;
	String status;
	gdRequest.log.info( "...[running]" );	
	systemids = gdRequest.getParameter( "systemids" );
	surname = gdRequest.getParameter( "surname" );
	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
	givenname = gdRequest.getParameter( "givenname" );
	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
	responsibility = gdRequest.getParameter( "responsibility" );
	usertype = gdRequest.getParameter( "usertype" );
	status = gdRequest.getParameter( "status" );
	xmlResponse= dacaction.getAccountsAccountDataHelper().
			filterPermissionsForMatrixAccountsView(
					systemids,
					surname,
					givenname,
					responsibility,
					usertype,
					status);
	gdResponse.appendXML( xmlResponse );
   }
  

    /**
     * Manager variant of the matrix filter. The manager id is always the session person, not a
     * request value.
     */
    public void filterPermissionsForMatrixManagerAccountsView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	DACActionAccounts dacaction = new DACActionAccounts ( dacsession );
	String systemids;
	String surname;
	String givenname;
	String managerglobaluniqueid;
	String responsibility;
	String usertype;
	String status;
	XML  xml;
	systemids = gdRequest.getParameter( "systemids" );
	managerglobaluniqueid = dacsession.personglobaluniqueid();
	surname = gdRequest.getParameter( "surname" );
	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
	givenname = gdRequest.getParameter( "givenname" );
	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
	responsibility = gdRequest.getParameter( "responsibility" );
	usertype = gdRequest.getParameter( "usertype" );
	status = gdRequest.getParameter( "status" );
	gdRequest.log.info( "managerglobaluniqueid: " + managerglobaluniqueid );
	gdRequest.log.info( "surname: " + surname );
	gdRequest.log.info( "givenname: " + givenname );
	gdRequest.log.info( "usertype: " + usertype );
	gdRequest.log.info( "status: " + status );
	gdRequest.log.info( "responsibility: " + responsibility );
	xml = dacaction.getAccountsAccountDataHelper().
			filterPermissionsForMatrixManagerAccountsView(
					systemids,							
					managerglobaluniqueid,
					surname,
					givenname,
					responsibility,
					usertype,
					status );
	gdResponse.appendXML( xml );
	
    }

 

    /**
     * The hidden flag comes from the session, not the request, and defaults to the string "false"
     * when unset.
     */
    public void getSystems( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
	DACSession         dacsession;
	DACActionAccounts  dacaction;
	String             showhidden;
	XML         xmlResponse;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACActionAccounts( dacsession );

	gdRequest.log.info( "getSystems()...[running]." );

	showhidden = (String) gdSession.getParameterFromSession( "showhidden" );

	if ( showhidden == null ) {
	    showhidden = "false";
	}

	// Get objects
	xmlResponse = dacaction.getAccountsApplicationDataHelper().getSystems( showhidden );

  	gdResponse.appendXML( xmlResponse );

    }

    /**
     * Same hidden-flag rule as getSystems, using the roles filter query.
     */
    public void getSystemsForRolesFilter( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
	DACSession         dacsession;
	DACActionAccounts  dacaction;
	String             showhidden;
	XML         xmlResponse;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACActionAccounts( dacsession );

	gdRequest.log.info( "getSystemsForRolesFilter()...[running]." );

	showhidden = (String) gdSession.getParameterFromSession( "showhidden" );

	if ( showhidden == null ) {
	    showhidden = "false";
	}

	// Get objects
	xmlResponse = dacaction.getAccountsApplicationDataHelper().getSystemsForRolesFilter( showhidden );

  	gdResponse.appendXML( xmlResponse );

    }

 
    /**
     * Admin view of one permission column across person accounts. Sort defaults apply after paging
     * is parsed: a null, empty or "name" sort field becomes "surname", and a null or empty
     * direction becomes "ASC".
     */
    public void getPermissionColumnForPersonAccountAdminView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
	DACSession         dacsession;
	DACActionAccounts  dacaction;
	int pagesize;
	int page;
	String right;
	String surname;
	String givenname;
	String type;
	String status;
	String responsiblefor;
	String customproperties;
	String sortfield;
	String sortdirection;
	XML xmlResponse;

	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
	dacaction = new DACActionAccounts( dacsession );
	
	gdRequest.log.info( "getPermissionColumnForPersonAccountAdminView()...[running]." );
	right = gdRequest.getParameter( "right" );
	
	surname = gdRequest.getParameter( "ftSurname" );
	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
	givenname = gdRequest.getParameter( "ftGivenname" );
	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
	type = gdRequest.getParameter( "ftType" );
	status = gdRequest.getParameter( "ftStatus" );
	responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
	// The account assignment and sort type values are read but not kept; only the listed filters
	// reach the helper.
	gdRequest.getParameter( "ftAccountassignment" );
	customproperties = gdRequest.getParameter( "ftCustomproperties" );


	
	sortfield = gdRequest.getParameter( "sortfield" );

	gdRequest.getParameter( "sorttype" );
	sortdirection = gdRequest.getParameter( "sortdirection" );
	
	pagesize = 10;
	page = 1;
	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );

	/* Make sure that a sort variable is set */
	if ( sortfield == null 
	  || sortfield.equals( "name" ) 
	  || sortfield.equals( "" ) ) sortfield = "surname";
 
	if ( sortdirection == null 
	  || sortdirection.equals( "" ) ) sortdirection = "ASC";


	// Get user rights
	xmlResponse = dacaction.getAccountsAccountDataHelper().
			getPermissionColumnForPersonAccountAdminView(
					right,
					surname.toLowerCase(), 
					givenname.toLowerCase(), 					
					responsiblefor, 
					type, 
					status, 
					sortfield, 
					sortdirection,
					pagesize, 
					page,
					customproperties); 

	gdResponse.appendXML( xmlResponse );

    }

   
 
    
    /**
     * Manager variant of the permission column view, scoped to the session person's id. Its
     * parameter handling and defaults match the admin view.
     */
    public void getPermissionColumnForPersonAccountManagerView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    	DACSession         dacsession;
    	DACActionAccounts  dacaction;
    	int pagesize;
    	int page;
    	String right;
    	String surname;
    	String givenname;
    	String type;
    	String status;
    	String responsiblefor;
    	String customproperties;
    	String sortfield;
    	String sortdirection;
    	XML    xmlResponse;

    	dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
    	dacaction = new DACActionAccounts( dacsession );
    	
    	gdRequest.log.info( "getPermissionColumnForPersonAccountManagerView()...[running]." );
    	right = gdRequest.getParameter( "right" );
    	// The scope comes from the session, so a manager only sees accounts reachable from their
    	// own person node.
    	String managerglobaluniqueid = dacsession.personglobaluniqueid();
    	
    	surname = gdRequest.getParameter( "ftSurname" );
    	if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
    	givenname = gdRequest.getParameter( "ftGivenname" );
    	if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
    	type = gdRequest.getParameter( "ftType" );
    	status = gdRequest.getParameter( "ftStatus" );
    	responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
    	gdRequest.getParameter( "ftAccountassignment" );
    	customproperties = gdRequest.getParameter( "ftCustomproperties" );


    	
    	sortfield = gdRequest.getParameter( "sortfield" );

    	gdRequest.getParameter( "sorttype" );
    	sortdirection = gdRequest.getParameter( "sortdirection" );
    	
    	pagesize = 10;
    	page = 1;
    	if ( gdRequest.getParameter( "page" ) != null && !gdRequest.getParameter( "page" ).equals( "" ) ) page = Integer.parseInt( gdRequest.getParameter( "page" ) );
    	if ( gdRequest.getParameter( "size" ) != null && !gdRequest.getParameter( "size" ).equals( "" ) ) pagesize = Integer.parseInt( gdRequest.getParameter( "size" ) );

    	/* Make sure that a sort variable is set */
    	if ( sortfield == null 
    	  || sortfield.equals( "name" ) 
    	  || sortfield.equals( "" ) ) sortfield = "surname";
     
    	if ( sortdirection == null 
    	  || sortdirection.equals( "" ) ) sortdirection = "ASC";


    	// Get user rights
    	xmlResponse = dacaction.getAccountsAccountDataHelper().
    			getPermissionColumnForPersonAccountManagerView(
    					managerglobaluniqueid,
    					right,
    					surname.toLowerCase(), 
    					givenname.toLowerCase(), 
    					responsiblefor, 
    					type, 
    					status, 
    					sortfield, 
    					sortdirection,
    					pagesize, 
    					page,
    					customproperties); 

    	gdResponse.appendXML( xmlResponse );

    }

}
