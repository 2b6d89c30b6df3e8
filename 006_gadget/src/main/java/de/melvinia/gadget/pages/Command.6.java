package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.GadgetVariables;
import de.melvinia.gadget.Roles;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.rules.RuleOperator;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Request handlers that read policies, rules, roles, attributes and
 * permissions for a person and send the results back as XML, files or status
 * messages.
 */
public class Command implements GadgetPage {

  public void getPoliciesOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
      throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    String language = gdSession.getLanguage();
    String riskfilter = gdRequest.getParameter("riskfilter");
    String policypackage = gdRequest.getParameter("policypackage");
    String policycategory = gdRequest.getParameter("policycategory");
    String targetobjectid = dacsession.personglobaluniqueid();

    gdRequest.log.info("riskfilter: " + riskfilter);
    gdRequest.log.info("policypackage: " + policypackage);
    gdRequest.log.info("policycategory: " + policycategory);
    gdRequest.log.info("targetobjectid: " + targetobjectid);

    XML xmlPoliciesOverview = dacaction.getPoliciesOverview(targetobjectid, policypackage, policycategory, riskfilter, language);
    gdResponse.appendXML(xmlPoliciesOverview);
  }

  private String readFile(File f) {
    String ret = "";
    try {

      byte[] bytes = Files.readAllBytes(f.toPath());
      ret = new String(bytes, "UTF-8");

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return ret;
  }

  /**
   * This function is responsible to generate a XML-String of the rule the user
   * created. The "att-" parameters are grouped by their group and condition
   * numbers into groups of rules. The rule data is stored in the DB.
   *
   * @param gdRequest
   * @param gdSession
   * @param gdResponse
   */
  public void generateRules(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    String rulename = gdRequest.getParameter("rulename");

    gdRequest.log.info("...generateRules()...globaluniqueid: " + globaluniqueid);

    XML condition = new XML("condition");
    condition.appendNode("group_nexus", gdRequest.getParameter("group-link"));
    condition.appendNode("group_internal_nexus", gdRequest.getParameter("withinGroup-link"));
    XML groups = new XML("groups");
    HashMap<String, String> parameters = gdRequest.getParameterAsHashmap();
    HashMap<Integer, HashMap<Integer, HashMap<String, String>>> groupedParams = new HashMap<>();
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      String key = entry.getKey();

      if (key.startsWith("att-")) {
        gdRequest.log.debug(key);
        String[] parts = key.split("[:\\-]");
        gdRequest.log.debug(Arrays.toString(parts));

        int groupNum = Integer.parseInt(parts[3]);
        int conditionNum = Integer.parseInt(parts[5]);

        groupedParams
            .computeIfAbsent(groupNum, k -> new HashMap<>())
            .computeIfAbsent(conditionNum, k -> new HashMap<>())
            .put(parts[1], entry.getValue());
      }
    }
    for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> groupEntry : groupedParams.entrySet()) {
      XML group = new XML("group");
      XML rules = new XML("rules");
      for (Map.Entry<Integer, HashMap<String, String>> conditionEntry : groupEntry.getValue().entrySet()) {
        XML rule = new XML("rule");
        for (Map.Entry<String, String> conditionDetail : conditionEntry.getValue().entrySet()) {
          String key = conditionDetail.getKey();
          String value = conditionDetail.getValue();
          rule.appendNode(key, value);
        }
        rules.appendXML(rule);
      }
      group.appendXML(rules);
      groups.appendXML(group);
    }
    condition.appendXML(groups);

    if (groupedParams == null || groupedParams.size() == 0) {
      boolean success = DataHelper.saveRuleCondition(gdRequest.log, globaluniqueid, rulename, "");
      if (success == true) {
        gdResponse.setSuccess("SUCCESS_ROLECONDITION_SAVE");
      } else {
        gdResponse.setError("ERROR_ROLECONDITION_SAVE");
      }
    } else {
      boolean success = DataHelper.saveRuleCondition(gdRequest.log, globaluniqueid, rulename, condition.toString());
      if (success == true) {
        gdResponse.setSuccess("SUCCESS_ROLECONDITION_SAVE");
      } else {
        gdResponse.setError("ERROR_ROLECONDITION_SAVE");
      }
    }
  }

  /**
   * This function is responsible to generate a XML-String of the rule the user
   * created. The "att-" parameters are grouped by their group and condition
   * numbers into groups of rules. The rule data is returned in a base64 encoded
   * string.
   *
   * @param gdRequest
   * @param gdSession
   * @param gdResponse
   */
  public void generateRulesXML(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");

    gdRequest.log.info("...generateRules()...globaluniqueid: " + globaluniqueid);

    XML condition = new XML("condition");
    condition.appendNode("group_nexus", gdRequest.getParameter("group-link"));
    condition.appendNode("group_internal_nexus", gdRequest.getParameter("withinGroup-link"));
    XML groups = new XML("groups");
    HashMap<String, String> parameters = gdRequest.getParameterAsHashmap();
    HashMap<Integer, HashMap<Integer, HashMap<String, String>>> groupedParams = new HashMap<>();
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      String key = entry.getKey();

      if (key.startsWith("att-")) {
        gdRequest.log.debug(key);
        String[] parts = key.split("[:\\-]");
        gdRequest.log.debug(Arrays.toString(parts));

        int groupNum = Integer.parseInt(parts[3]);
        int conditionNum = Integer.parseInt(parts[5]);

        groupedParams
            .computeIfAbsent(groupNum, k -> new HashMap<>())
            .computeIfAbsent(conditionNum, k -> new HashMap<>())
            .put(parts[1], entry.getValue());
      }
    }
    for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> groupEntry : groupedParams.entrySet()) {
      XML group = new XML("group");
      XML rules = new XML("rules");
      for (Map.Entry<Integer, HashMap<String, String>> conditionEntry : groupEntry.getValue().entrySet()) {
        XML rule = new XML("rule");
        for (Map.Entry<String, String> conditionDetail : conditionEntry.getValue().entrySet()) {
          String key = conditionDetail.getKey();
          String value = conditionDetail.getValue();
          rule.appendNode(key, value);
        }
        rules.appendXML(rule);
      }
      group.appendXML(rules);
      groups.appendXML(group);
    }
    condition.appendXML(groups);

    String encodedcondition = "";
    if (condition != null) {
      encodedcondition = new String(Base64.getEncoder().encodeToString(condition.toString().getBytes()));
    }

    gdResponse.appendNode("encodedcondition", encodedcondition);
  }

  /**
   * This function returns the stored rule condition for the given
   * globaluniqueid.
   *
   * @param gdRequest
   * @param gdSession
   * @param gdResponse
   */
  public void getRule(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");

    gdRequest.log.info("...getRule()...globaluniqueid: " + globaluniqueid);

    XML rule = DataHelper.getRuleCondition(gdRequest.log, globaluniqueid);
    gdResponse.appendXML(rule);
  }

  public void getTypes(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    List<String> types = new ArrayList<String>() {
      {
        add("Person");
      }
    };

    XML entries = new XML("entries");
    for (int i = 0; i < types.size(); i++) {
      XML entry = new XML("entry");
      entry.appendNode("id", types.get(i));
      entries.appendXML(entry);
    }

    gdResponse.appendXML(entries);
  }

  public void getAttributes(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    String type = gdRequest.getParameter("Typ");
    XML attributes = new XML("attributes");

    if (type.contentEquals("Person")) {
      List<String> personsAttributes = DataHelper.getPersonPropertiesForFilter(gdRequest.log);

      for (int i = 0; i < personsAttributes.size(); i++) {
        XML attribute = new XML("attribute");
        attribute.appendNode("id", personsAttributes.get(i));
        attributes.appendXML(attribute);
      }
    }

    gdResponse.appendXML(attributes);
  }

  public void getOperators(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    XML operators = RuleOperator.getOperatorNamesXML();

    gdResponse.appendXML(operators);
  }

  /**
   * This function returns the given parameter back in XML format.
   *
   * @param gdRequest
   * @param gdSession
   * @param gdResponse
   */
  public void getParameterReturnAsXML(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.debug("getParameterReturnAsXML()...[running]");

    String param = gdRequest.getParameter("param");

    gdRequest.log.debug("getParameterReturnAsXML()...param1:" + param);
    if (param == null || param.equals("")) {
      param = "x";
    } else {
      param = new String(Base64.getDecoder().decode(param), StandardCharsets.UTF_8);
      gdRequest.log.debug("getParameterReturnAsXML()...param:" + param);
    }

    gdRequest.log.debug("getParameterReturnAsXML()...param2:" + param);

    XML response = new XML(param);
    gdRequest.log.debug("getParameterReturnAsXML()...[response] " + response);
    gdResponse.appendXML(response);
  }

  // Returns true if the given file lies within the given folder.
  private boolean isInsideFolder(File folder, File f) {
    try {
      return f.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  // Returns the text in the given language of the first element whose translationkey matches.
  private String getTranslation(Iterator<Element> iterator, String language, String translationkey) {
    while (iterator.hasNext()) {
      Element element = iterator.next();
      String key = element.elementText("translationkey");
      if (key.equals(translationkey)) {
        return element.elementText(language);
      }
    }
    return null;
  }

  public void getSchema(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.debug("getSchema()...[running]");

    String schemaFile = gdRequest.getParameter("schemafile");
    String schemaFolder = Roles.resourcepath + "forms" + File.separator + "form1";
    String schemaPath = schemaFolder + File.separator + schemaFile;
    File schemaSource = new File(schemaPath);
    String schema = "";
    if (isInsideFolder(new File(schemaFolder), schemaSource)) {
      schema = readFile(schemaSource);
    } else {
      gdRequest.log.info("getSchema()...schemafile outside of form folder: " + schemaFile);
    }

    GadgetVariables variables = Gadget.gdVariables;

    String language = gdSession.getLanguage();
    File file = new File(Roles.resourcepath + "forms" + File.separator + "form1" + File.separator + "translations.xml");
    XML translations = XML.readFromFile(file);
    Iterator<Element> iterator = translations.getChildren();
    while (iterator.hasNext()) {
      Element element = iterator.next();
      String translationkey = element.elementText("translationkey");
      gdRequest.log.debug(translationkey);
      gdRequest.log.debug(element.elementText(language));
      schema = schema.replace(translationkey, element.elementText(language));
    }

    gdRequest.log.debug(schema);

    gdResponse.setType("file");
    gdResponse.setFile("test_form.json", schema.getBytes());

  }

  /**
   * This function will return a XML with the assigned roles for a person.
   * 
   * @param gdRequest
   * @param gdSession
   * @param gdResponse
   * @throws DACException
   */
  public void getAssignedRolesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    String personglobaluniqueid = "";
    if (dacsession != null && dacsession.personglobaluniqueid() != null) {
      personglobaluniqueid = dacsession.personglobaluniqueid();
    }

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    if (globaluniqueid != null && !globaluniqueid.equals("")) {
      personglobaluniqueid = globaluniqueid;
    }
    String systemid = gdRequest.getParameter("systemid");

    try {
      if (personglobaluniqueid != null && !personglobaluniqueid.equals("")) {
        XML xmlRoles = dacaction.getAccountsRoleDataHelper().getAssignedRolesForPerson(personglobaluniqueid, systemid);
        gdRequest.log.info("...getAssignedRolesForPerson: " + xmlRoles);
        gdResponse.appendXML(xmlRoles);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * This function will return a XML with the excessive permissions for a person.
   * 
   * @param gdRequest
   * @param gdSession
   * @param gdResponse
   * @throws DACException
   */
  public void getExcessivePermissionsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    String personglobaluniqueid = "";
    if (dacsession != null && dacsession.personglobaluniqueid() != null) {
      personglobaluniqueid = dacsession.personglobaluniqueid();
    }

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    if (globaluniqueid != null && !globaluniqueid.equals("")) {
      personglobaluniqueid = globaluniqueid;
    }
    String systemid = gdRequest.getParameter("systemid");

    try {
      if (personglobaluniqueid != null && !personglobaluniqueid.equals("")) {
        XML xmlRoles = dacaction.getAccountsRoleDataHelper().getExcessivePermissionsForPerson(personglobaluniqueid, systemid);
        gdRequest.log.info("...getExcessivePermissionsForPerson: " + xmlRoles);
        gdResponse.appendXML(xmlRoles);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * This function will return a XML with the missing permissions for a person.
   * 
   * @param gdRequest
   * @param gdSession
   * @param gdResponse
   * @throws DACException
   */
  public void getMissingPermissionsForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    String personglobaluniqueid = "";
    if (dacsession != null && dacsession.personglobaluniqueid() != null) {
      personglobaluniqueid = dacsession.personglobaluniqueid();
    }

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    if (globaluniqueid != null && !globaluniqueid.equals("")) {
      personglobaluniqueid = globaluniqueid;
    }
    String systemid = gdRequest.getParameter("systemid");

    try {
      if (personglobaluniqueid != null && !personglobaluniqueid.equals("")) {
        XML xmlRoles = dacaction.getAccountsRoleDataHelper().getMissingPermissionsForPerson(personglobaluniqueid, systemid);
        gdResponse.appendXML(xmlRoles);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public void getRoleQuickfilterForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);
    String personglobaluniqueid = "";
    if (dacsession != null && dacsession.personglobaluniqueid() != null) {
      personglobaluniqueid = dacsession.personglobaluniqueid();
    }

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");

    if (globaluniqueid != null && !globaluniqueid.equals("")) {
      personglobaluniqueid = globaluniqueid;
    }

    String systemid = gdRequest.getParameter("systemid");

    try {
      if (personglobaluniqueid != null && !personglobaluniqueid.equals("")) {
        XML xmlRoles = dacaction.getAccountsRoleDataHelper().getRoleQuickfilterForPerson(personglobaluniqueid, systemid);
        gdRequest.log.info("...getRoleQuickfilterForPerson: " + xmlRoles);
        gdResponse.appendXML(xmlRoles);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void getRoleQuickfilterForPersonView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    String systemid = gdRequest.getParameter("systemid");
    try {
      XML xmlRoles = dacaction.getAccountsRoleDataHelper().getRoleQuickfilterForPersonView(systemid);
      gdRequest.log.info("...getRoleQuickfilterForPersonView: " + xmlRoles);
      gdResponse.appendXML(xmlRoles);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void getRoleQuickfilterForPersonViewMyTeam(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    String managerglobaluniqueid = dacsession.personglobaluniqueid();

    gdRequest.log.info("...[running]");

    String systemid = gdRequest.getParameter("systemid");
    gdRequest.log.info("...managerglobaluniqueid: " + managerglobaluniqueid);
    try {
      XML xmlRoles = dacaction.getAccountsRoleDataHelper().getRoleQuickfilterForPersonViewMyTeam(managerglobaluniqueid, systemid);
      gdRequest.log.info("...getRoleQuickfilterForPersonViewMyTeam: " + xmlRoles);
      gdResponse.appendXML(xmlRoles);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void filterDirectRoleForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    String systemid = gdRequest.getParameter("systemid");
    String showall = gdRequest.getParameter("showall");
    String name = gdRequest.getParameter("name");
    if (name != null && !name.equals("")) {
      name = name.toLowerCase();
    }
    String expiresin = gdRequest.getParameter("expiresin");

    XML xmlRolecount = dacaction.getAccountsRoleDataHelper().filterDirectRoleForPersonCount(globaluniqueid, systemid);

    if (xmlRolecount != null) {
      try {
        XML xmlPermissioncountFilter = dacaction.getAccountsRoleDataHelper().filterDirectRoleForPersonCount(globaluniqueid, systemid, name, expiresin);
        XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterDirectRoleForPerson(globaluniqueid, systemid, name, expiresin, showall);
        xmlRoles.appendXML(xmlRolecount.getFirstChild());
        xmlRoles.appendXML(xmlPermissioncountFilter.getFirstChild());
        gdResponse.appendXML(xmlRoles);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void filterRoleRequestForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    String systemid = gdRequest.getParameter("systemid");
    String showall = gdRequest.getParameter("showall");
    String name = gdRequest.getParameter("name");
    if (name != null && !name.equals("")) {
      name = name.toLowerCase();
    }
    String requirement = gdRequest.getParameter("requirement");

    XML xmlRolecount = dacaction.getAccountsRoleDataHelper().filterRoleRequestForPersonCount(globaluniqueid, systemid);

    if (xmlRolecount != null) {
      try {
        XML xmlPermissioncountFilter = dacaction.getAccountsRoleDataHelper().filterRoleRequestForPersonCount(globaluniqueid, systemid, name);
        XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterRoleRequestForPerson(globaluniqueid, systemid, name, requirement, showall);
        xmlRoles.appendXML(xmlRolecount.getFirstChild());
        xmlRoles.appendXML(xmlPermissioncountFilter.getFirstChild());
        gdResponse.appendXML(xmlRoles);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void filterExcessivePermissionForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);

    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    String name = gdRequest.getParameter("name");
    if (name != null && !name.equals("")) {
      name = name.toLowerCase();
    }
    String application = gdRequest.getParameter("application");
    if (application != null && !application.equals("")) {
      application = application.toLowerCase();
    }
    String systemid = gdRequest.getParameter("systemid");
    String showall = gdRequest.getParameter("showall");

    XML xmlPermissioncount = dacaction.getAccountsRoleDataHelper().filterExcessivePermissionForPersonCount(globaluniqueid, systemid);
    if (xmlPermissioncount != null) {
      try {
        XML xmlPermissioncountFilter = dacaction.getAccountsRoleDataHelper().filterExcessivePermissionForPersonCount(globaluniqueid, application, systemid, name);
        XML xmlPermissions = dacaction.getAccountsRoleDataHelper().filterExcessivePermissionForPerson(globaluniqueid, application, systemid, name, showall);
        xmlPermissions.appendXML(xmlPermissioncount.getFirstChild());
        xmlPermissions.appendXML(xmlPermissioncountFilter.getFirstChild());
        gdResponse.appendXML(xmlPermissions);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
