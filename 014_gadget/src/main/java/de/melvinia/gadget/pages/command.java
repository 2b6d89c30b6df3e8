package de.melvinia.gadget.pages;

import de.melvinia.gadget.Condition;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Validation;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.xml.XML;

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

}
