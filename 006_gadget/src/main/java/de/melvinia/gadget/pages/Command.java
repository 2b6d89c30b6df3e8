package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Validation;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/*
 * Handles the gadget page actions for creating, editing, moving and deleting
 * roles and role folders.
 */
public class Command implements GadgetPage {
  private Validation validationList = new Validation(',', new String[] { "INTEGER" });
  private Validation validationCompany = new Validation("NOTAGS_NOQUOTES");
  private Validation validationLevel = new Validation("NOTAGS_NOQUOTES");

  public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    
  }

  public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    defaultmethod(gdRequest, gdSession, gdResponse);
  }

  public void addRolefolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("addRolefolder()...[running].");
    
    // 1. IDs and references to other objects
    
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    // 2. request parameters
    
    String rolemodel = gdRequest.getParameter("rolemodel", "DEFAULT");
    String parentfolderid = gdRequest.getParameter("parentfolderid", "NONE");
    String name = gdRequest.getParameter("name", "DEFAULT");
    String description = gdRequest.getParameter("description", "DEFAULT");
    String code = gdRequest.getParameter("code", "DEFAULT");
    
    gdRequest.log.info("addRolefolder()...rolemodel:" + rolemodel);
    gdRequest.log.info("addRolefolder()...parentfolderid:" + parentfolderid);
    
    gdRequest.log.info("addRolefolder()...name:" + name);
    gdRequest.log.info("addRolefolder()...description:" + description);
    gdRequest.log.info("addRolefolder()...code:" + code);
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    }
    
    else {
      if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
        actioninitiatoruniqueid = dacsession.userglobaluniqueid();
        actioninitiatorname = dacsession.username();
        actioninitiatoruniqueidpropertyname = "globaluniqueid";
        actioninitiatorobjecttype = "Account";
      }
      
      else {
        actioninitiatorname = "";
      }
    }
    
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.addRoleFolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, rolemodel, parentfolderid, name, description, code);
    
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_ADD");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_ADD");
    }
  }

  public void editRolefolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    gdRequest.log.info("editRolefolder()...[running].");
    
    String globaluniqueid = gdRequest.getParameter("globaluniqueid", "DEFAULT");
    String name = gdRequest.getParameter("name", "DEFAULT");
    String description = gdRequest.getParameter("description", "DEFAULT");
    String code = gdRequest.getParameter("code", "DEFAULT");
    
    gdRequest.log.info("editRolefolder()...globaluniqueid:" + globaluniqueid);
    gdRequest.log.info("editRolefolder()...name:" + name);
    gdRequest.log.info("editRolefolder()...description:" + description);
    gdRequest.log.info("editRolefolder()...code:" + code);
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjectDefaultSorting = "";
    
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjectDefaultSorting = "Person";
    }
    
    else {
      if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
        actioninitiatoruniqueid = dacsession.userglobaluniqueid();
        actioninitiatorname = dacsession.username();
        actioninitiatoruniqueidpropertyname = "globaluniqueid";
        actioninitiatorobjectDefaultSorting = "Account";
      }
      
      else {
        actioninitiatorname = "";
      }
    }
    
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.editRoleFolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid, name, description, code);
    
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_EDIT");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_EDIT");
    }
  }

  public void deleteRolefolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    gdRequest.log.info("deleteRolefolder()...[running].");
    
    String globaluniqueid = gdRequest.getParameter("globaluniqueid", "DEFAULT");
    
    gdRequest.log.info("deleteRolefolder()...globaluniqueid:" + globaluniqueid);
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjectDefaultSorting = "";
    
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjectDefaultSorting = "Person";
    }
    
    else {
      if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
        actioninitiatoruniqueid = dacsession.userglobaluniqueid();
        actioninitiatorname = dacsession.username();
        actioninitiatoruniqueidpropertyname = "globaluniqueid";
        actioninitiatorobjectDefaultSorting = "Account";
      }
      
      else {
        actioninitiatorname = "";
      }
    }
    
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.deleteRoleFolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid);
    
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_DELETE");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_DELETE");
    }
  }

  public void addRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    DACActionAccounts dacaction = new DACActionAccounts(dacsession);
    
    gdRequest.log.info("addRole()...[running].");
    
    String rolemodel = gdRequest.getParameter("rolemodel", "DEFAULT");
    String parentid = gdRequest.getParameter("parentid", "NONE");
    String parenttype = gdRequest.getParameter("parenttype", "NONE");
    String name = gdRequest.getParameter("name", "DEFAULT");
    String targetassignment = gdRequest.getParameter("targetassignment", "DEFAULT");
    String permissionassignment = gdRequest.getParameter("permissionassignment", "DEFAULT");
    String roleassignment = gdRequest.getParameter("roleassignment", "DEFAULT");
    String description = gdRequest.getParameter("description", "DEFAULT");
    String status = gdRequest.getParameter("status", "DEFAULT");
    String subroles = gdRequest.getParameter("subroles", "NONE");
    String responsibles = gdRequest.getParameter("responsibles", "NONE");
    String persons = gdRequest.getParameter("persons", "NONE");
    String automaticassignmentrulename = gdRequest.getParameter("automatic_assignment_rulename", "NONE");
    String personsassignmentrule = gdRequest.getParameter("persons-assignment-rule", "NONE");
    String identities = gdRequest.getParameter("identities", "NONE");
    String permissions = gdRequest.getParameter("permissions", "NONE");
    
    gdRequest.log.info("addRolefolder()...rolemodel:" + rolemodel);
    gdRequest.log.info("addRolefolder()...parentid:" + parentid);
    gdRequest.log.info("addRolefolder()...parenttype:" + parenttype);
    
    gdRequest.log.info("addRolefolder()...targetassignment:" + targetassignment);
    gdRequest.log.info("addRolefolder()...permissionassignment:" + permissionassignment);
    gdRequest.log.info("addRolefolder()...roleassignment:" + roleassignment);
    
    gdRequest.log.info("addRolefolder()...name:" + name);
    gdRequest.log.info("addRolefolder()...description:" + description);
    gdRequest.log.info("addRolefolder()...status:" + status);
    
    gdRequest.log.info("addRolefolder()...subroles:" + subroles);
    gdRequest.log.info("addRolefolder()...responsibles:" + responsibles);
    gdRequest.log.info("addRolefolder()...persons:" + persons);
    gdRequest.log.info("addRolefolder()...automaticassignmentrulename:" + automaticassignmentrulename);
    gdRequest.log.info("addRolefolder()...personsassignmentrule:" + personsassignmentrule);
    gdRequest.log.info("addRolefolder()...identities:" + identities);
    gdRequest.log.info("addRolefolder()...permissions:" + permissions);
    
    // decode Base64 encoded persons assignment rule
    
    if (personsassignmentrule != null && !personsassignmentrule.equals("")) {
      personsassignmentrule = new String(Base64.getDecoder().decode(personsassignmentrule), StandardCharsets.UTF_8);
      gdRequest.log.info("addRole()...decoded personsassignmentrule:" + personsassignmentrule);
    }
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjectDefaultSorting = "";
    
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjectDefaultSorting = "Person";
    }
    
    else {
      if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
        actioninitiatoruniqueid = dacsession.userglobaluniqueid();
        actioninitiatorname = dacsession.username();
        actioninitiatoruniqueidpropertyname = "globaluniqueid";
        actioninitiatorobjectDefaultSorting = "Account";
      }
      
      else {
        actioninitiatorname = "";
      }
    }
    
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    String subroleglobaluniqueid = DataHelper.addRole(dacaction, gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, rolemodel, parentid, parenttype, name, description, subroles, responsibles, persons, identities, permissions, status, automaticassignmentrulename, personsassignmentrule, targetassignment, permissionassignment, roleassignment);
    
    if ((subroleglobaluniqueid != null && !subroleglobaluniqueid.equals("")) && !subroleglobaluniqueid.equals("false")) {
      XML subroleglobaluniqueidxml = new XML("subroleglobaluniqueid");
      subroleglobaluniqueidxml.setText(subroleglobaluniqueid);
      
      gdResponse.appendXML(subroleglobaluniqueidxml);
      
      gdResponse.setSuccess("SUCCESS_ROLE_ADD");
    }
    else {
      gdResponse.setError("ERROR_ROLE_ADD");
    }
  }

  public void createRolemodel(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    gdRequest.log.info("createRolemodel()...[running].");
    
    // 2. request parameters
    
    String name = gdRequest.getParameter("name", "DEFAULT");
    String description = gdRequest.getParameter("description", "DEFAULT");
    String status = gdRequest.getParameter("status", "DEFAULT");
    String systemtypeid = "roles";
    String provisioningenabled = "false";
    
    gdRequest.log.info("createRolemodel()...name:" + name);
    gdRequest.log.info("createRolemodel()...description:" + description);
    gdRequest.log.info("createRolemodel()...status:" + status);
    gdRequest.log.info("createRolemodel()...systemtypeid:" + systemtypeid);
    gdRequest.log.info("createRolemodel()...provisioningenabled:" + provisioningenabled);
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjectDefaultSorting = "";
    
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjectDefaultSorting = "Person";
    }
    
    else {
      if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
        actioninitiatoruniqueid = dacsession.userglobaluniqueid();
        actioninitiatorname = dacsession.username();
        actioninitiatoruniqueidpropertyname = "globaluniqueid";
        actioninitiatorobjectDefaultSorting = "Account";
      }
      
      else {
        actioninitiatorname = "";
      }
    }
    
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    String rolemodelid = DataHelper.createRolemodel(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, name, description, status, systemtypeid, provisioningenabled);
    
    if (rolemodelid != null) {
      gdResponse.setSuccess("SUCCESS_ROLEMODEL_ADD");
    }
    else {
      gdResponse.setError("ERROR_ROLEMODEL_ADD");
    }
  }

  public void editRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    gdRequest.log.info("editRole()...[running].");
    
    String globaluniqueid = gdRequest.getParameter("globaluniqueid", "DEFAULT");
    String name = gdRequest.getParameter("name",  "DEFAULT");
    String targetassignment = gdRequest.getParameter("targetassignment", "DEFAULT");
    String permissionassignment = gdRequest.getParameter("permissionassignment", "DEFAULT");
    String roleassignment = gdRequest.getParameter("roleassignment", "DEFAULT");
    String description = gdRequest.getParameter("description", "DEFAULT");
    String status = gdRequest.getParameter("status", "DEFAULT");
    
    gdRequest.log.info("editRole()...globaluniqueid:" + globaluniqueid);
    
    gdRequest.log.info("editRole()...targetassignment:" + targetassignment);
    gdRequest.log.info("editRole()...permissionassignment:" + permissionassignment);
    gdRequest.log.info("editRole()...roleassignment:" + roleassignment);
    
    gdRequest.log.info("editRole()...name:" + name);
    gdRequest.log.info("editRole()...description:" + description);
    gdRequest.log.info("editRole()...status:" + status);
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjectDefaultSorting = "";
    
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjectDefaultSorting = "Person";
    }
    
    else {
      if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
        actioninitiatoruniqueid = dacsession.userglobaluniqueid();
        actioninitiatorname = dacsession.username();
        actioninitiatoruniqueidpropertyname = "globaluniqueid";
        actioninitiatorobjectDefaultSorting = "Account";
      }
      
      else {
        actioninitiatorname = "";
      }
    }
    
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.editRole(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid, name, description, status);
    
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLE_EDIT");
    }
    else {
      gdResponse.setError("ERROR_ROLE_EDIT");
    }
  }

  public void moveRolefolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    gdRequest.log.info("moveRolefolder()...[running].");
    
    String globaluniqueid = gdRequest.getParameter("globaluniqueid", "DEFAULT");
    String parentfolderid = gdRequest.getParameter("parentfolderid", "DEFAULT");
    
    gdRequest.log.info("moveRolefolder()...globaluniqueid:" + globaluniqueid);
    gdRequest.log.info("moveRolefolder()...parentfolderid:" + parentfolderid);
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjectDefaultSorting = "";
    
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjectDefaultSorting = "Person";
    }
    
    else {
      if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
        actioninitiatoruniqueid = dacsession.userglobaluniqueid();
        actioninitiatorname = dacsession.username();
        actioninitiatoruniqueidpropertyname = "globaluniqueid";
        actioninitiatorobjectDefaultSorting = "Account";
      }
      
      else {
        actioninitiatorname = "";
      }
    }
    
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.moveRolefolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid, parentfolderid);
    
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_MOVE");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_MOVE");
    }
  }

}
