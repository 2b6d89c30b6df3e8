/*
 * Serves role, role folder and role model operations for the gadget. Each public method reads
 * request parameters and calls static DataHelper methods, or the helpers of a DACActionAccounts
 * built from the session's "dacsession". It then writes XML, or a success or error key, into the
 * response. Write actions first derive an action initiator from the session, person before
 * account, then call checkValidationWithException, so a parameter that failed its rule stops the
 * request before anything is stored. Most list endpoints fetch a total count, a filtered count and
 * detail rows, and attach the first child of each count to the details. Rule conditions built from
 * "att-" parameters and role-model generation tasks on Roles.taskmanager complete the page.
 */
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

import de.melvinia.plugin.daccord.DACException;
import de.melvinia.gadget.Roles;
import de.melvinia.plugin.neo4j.exception.GraphException;
import java.util.HashMap;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleException;
import de.melvinia.gadget.Condition;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetVariables;
import de.melvinia.plugin.rules.RuleOperator;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.dom4j.Element;
import de.melvinia.gadget.RoleModelGenerationTask;
import de.melvinia.gadget.RoleModelTestGenerationTask;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
/*
 * Handles the gadget page actions for creating, editing, moving and deleting
 * roles and role folders.
 */
public class Command implements GadgetPage {
  /**
   * Rule used for every id-list parameter here: systemids, pidlist, rids and pids. It is built
   * from a comma separator and the INTEGER rule name, the same name that single ids such as
   * parentroleid and subroleid are read with. Parameters read through it only count toward the
   * request's validity. The caller still has to call checkValidationWithException for a failure to
   * stop anything.
   */
  private Validation validationList = new Validation(',', new String[] { "INTEGER" });
  /**
   * Rule for the company parameter of the org-level and matrix endpoints. getLevel1 to getLevel3
   * and the matrix filters read company through this instance before they check the request.
   */
  private Validation validationCompany = new Validation("NOTAGS_NOQUOTES");
  /**
   * Rule for level1, level2 and level3. It is a separate instance from validationCompany although
   * both use the same rule name, so the org-level rule can be changed without touching the company
   * rule.
   */
  private Validation validationLevel = new Validation("NOTAGS_NOQUOTES");

  /**
   * Has no behaviour and leaves the response as it is. getDefaultData delegates here, so anything
   * added to this body becomes the page's default data as well.
   */
  public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    
  }

  /**
   * Delegates to defaultmethod, so both entry names produce the same response.
   */
  public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    defaultmethod(gdRequest, gdSession, gdResponse);
  }

  /**
   * Creates a role folder in a role model, optionally below a parent folder. The second argument
   * of each getParameter call is a rule name of the same kind the Validation fields are built
   * from. Values that fail it are recorded on the request and only rejected later by
   * checkValidationWithException. A true result from DataHelper.addRoleFolder gives
   * SUCCESS_ROLEFOLDER_ADD and false gives ERROR_ROLEFOLDER_ADD. A validation failure throws
   * instead and sets neither key.
   */
  public void addRolefolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("addRolefolder()...[running].");
    
    // 1. IDs and references to other objects
    
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    // 2. request parameters
    
    String rolemodel = gdRequest.getParameter("rolemodel", "DEFAULT");
    // parentfolderid is read with the NONE rule name while name, description and code use DEFAULT.
    // The rule name passed here decides what checkValidationWithException later accepts for each
    // field.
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
    
    // The person identity wins. When the session has a non-empty person id, the initiator is that
    // Person with its full name. Only when the person id is null or empty does a non-empty account
    // id take over, with the user name and type Account. With neither, all four initiator strings
    // stay empty and DataHelper receives empty values.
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
    
    // A name made only of the separator, "," or ", ", is blanked, so DataHelper records an empty
    // initiator name instead of bare punctuation. Any other name, including one that merely starts
    // with a comma, is passed unchanged.
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.addRoleFolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, rolemodel, parentfolderid, name, description, code);
    
    // Reached only after checkValidationWithException passed and DataHelper.addRoleFolder
    // returned. An exception from either leaves the method without any key being set. The caller
    // then sees only the thrown exception, for a bad request the one whose message is
    // ERROR_BAD_REQUEST.
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_ADD");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_ADD");
    }
  }

  /**
   * Updates name, description and code of the role folder identified by globaluniqueid. It uses
   * the same initiator resolution and validation gate as addRolefolder. The fourth initiator
   * variable holds "Person" or "Account" and sits in the same argument position that
   * DataHelper.addRoleFolder gets its object type in. Only the folder's id and its three editable
   * texts come from the request. The parent folder is not touched here; moveRolefolder does that.
   */
  public void editRolefolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    // The session object is fetched before logging so that the initiator block below can use it.
    // It must be present, as in every write method of this page.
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
    
    // Same precedence as in addRolefolder: a non-empty person id selects Person, otherwise a
    // non-empty account id selects Account. The four resulting strings go to
    // DataHelper.editRoleFolder in this order: id, name, property name, type.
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
    
    // Separator-only names are blanked here too, so an edit by a session with an empty full name
    // records "" rather than "," or ", ".
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.editRoleFolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid, name, description, code);
    
    // These keys are specific to editing. An invalid request never arrives here, because
    // checkValidationWithException throws first, so ERROR_ROLEFOLDER_EDIT means DataHelper
    // returned false.
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_EDIT");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_EDIT");
    }
  }

  /**
   * Deletes the role folder named by globaluniqueid. Only the id is read from the request. The
   * initiator fields go along so that DataHelper.deleteRoleFolder can record who acted. How roles
   * or subfolders inside the folder are treated is left entirely to DataHelper.
   */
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
    
    // The initiator is resolved exactly as for add and edit. An account-only session therefore
    // deletes under the account's id and user name, typed Account.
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
    
    // Blanking the separator-only name keeps the recorded deleter consistent with the add and edit
    // paths.
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.deleteRoleFolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid);
    
    // A false result from DataHelper.deleteRoleFolder maps to ERROR_ROLEFOLDER_DELETE. An id that
    // failed its DEFAULT rule has already been rejected by the exception thrown above.
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_DELETE");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_DELETE");
    }
  }

  /**
   * Creates a role together with its relations in one call. DataHelper.addRole receives, alongside
   * the DACActionAccounts built from the session: the parent id and type, the three assignment
   * modes, status, subroles, responsibles, persons, identities, permissions and the automatic
   * assignment rule. The new role's id comes back as a string and is echoed to the client.
   */
  public void addRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    // Built before any parameter is read and passed to DataHelper.addRole as its first argument.
    // It wraps the same DACSession that the initiator lookup below uses.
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
    // Subroles, responsibles, persons, identities and permissions arrive as single strings and are
    // passed through unchanged. Splitting them into individual ids is left to DataHelper.addRole.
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
      // The persons assignment rule arrives Base64-encoded and is turned into UTF-8 text before it
      // is logged and stored. Any non-empty value must be valid Base64. Otherwise the
      // java.util.Base64 decoder throws IllegalArgumentException, which aborts the method before
      // the initiator is resolved or anything is written.
      personsassignmentrule = new String(Base64.getDecoder().decode(personsassignmentrule), StandardCharsets.UTF_8);
      gdRequest.log.info("addRole()...decoded personsassignmentrule:" + personsassignmentrule);
    }
    
    // 3. values from session
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjectDefaultSorting = "";
    
    // The initiator is resolved after the rule is decoded, so a bad rule fails fast without
    // touching the session further. The precedence is the same as elsewhere: person first, then
    // account.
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
    
    // The name is blanked when it is only the separator, so the role's creator is recorded as ""
    // rather than "," or ", ".
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    String subroleglobaluniqueid = DataHelper.addRole(dacaction, gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, rolemodel, parentid, parenttype, name, description, subroles, responsibles, persons, identities, permissions, status, automaticassignmentrulename, personsassignmentrule, targetassignment, permissionassignment, roleassignment);
    
    // The id counts as a result only when it is non-null, non-empty and not the literal text
    // "false". Any of those three values from DataHelper.addRole therefore leads to
    // ERROR_ROLE_ADD. On success the id is wrapped in a subroleglobaluniqueid element and appended
    // before the success key is set.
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

  /**
   * Creates an empty role model from name, description and status. systemtypeid is fixed to
   * "roles" and provisioningenabled to "false" in code, so a client cannot change either through
   * the request. Success depends only on DataHelper.createRolemodel returning a non-null id. An
   * empty string still counts as success.
   */
  public void createRolemodel(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
    
    gdRequest.log.info("createRolemodel()...[running].");
    
    // 2. request parameters
    
    String name = gdRequest.getParameter("name", "DEFAULT");
    String description = gdRequest.getParameter("description", "DEFAULT");
    String status = gdRequest.getParameter("status", "DEFAULT");
    // Both fixed values are logged next to the request values, so the log shows the full set that
    // was passed to DataHelper.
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
    
    // The initiator comes from the session, never from the request. The model's creator is the
    // logged-in person, or the account when no person id is set.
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
    
    // As in the other write methods, a comma-only name is turned into an empty string before
    // DataHelper records it.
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

  /**
   * Updates the scalar properties of a role: name, description, status and the target, permission
   * and role assignment modes. Relations such as subroles, persons or permissions are not read
   * here; other endpoints handle them. It follows the same initiator and validation sequence as
   * the folder edits. The role is addressed by globaluniqueid.
   */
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
    
    // The person or account chosen here is the initiator recorded by DataHelper.editRole. The
    // fourth value is "Person" or "Account", or "" when the session has neither id.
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
    
    // Blanking the separator-only name keeps edit records free of bare punctuation, the same way
    // role creation does.
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.editRole(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid, name, description, status, targetassignment, permissionassignment, roleassignment);
    
    // A false result from DataHelper.editRole maps to ERROR_ROLE_EDIT. A validation failure has
    // already been thrown before this point.
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLE_EDIT");
    }
    else {
      gdResponse.setError("ERROR_ROLE_EDIT");
    }
  }

  /**
   * Moves the folder globaluniqueid under parentfolderid. Unlike addRolefolder, where the parent
   * is read with NONE, the target parent here is read with the DEFAULT rule, so it goes through
   * the same check as the folder id.
   */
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
    
    // The initiator resolution matches the other folder actions, so a move is attributed the same
    // way as the add, edit and delete of that folder.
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
    
    // The name is blanked when it is just "," or ", ", before it is logged and passed on.
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    
    gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
    
    // 4. validation
    
    checkValidationWithException(gdRequest);
    
    // 5. data processing
    
    boolean success = DataHelper.moveRolefolder(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjectDefaultSorting, globaluniqueid, parentfolderid);
    
    // SUCCESS_ROLEFOLDER_MOVE is set only when DataHelper.moveRolefolder returns true. A false
    // result gives ERROR_ROLEFOLDER_MOVE.
    if (success == true) {
      gdResponse.setSuccess("SUCCESS_ROLEFOLDER_MOVE");
    }
    else {
      gdResponse.setError("ERROR_ROLEFOLDER_MOVE");
    }
  }



	/**
	 * Stores, for the role globaluniqueid, a list of roles and a handling mode for incompatible
	 * roles. The roles value is passed on exactly as it arrives. All three parameters use the NONE
	 * rule name. The initiator is resolved in the same person-then-account order, written here as
	 * an else-if chain, and the result maps to the ROLEROLE keys.
	 */
	public void saveRReqIncRoles(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	throws Exception {
		DACSession dacsession							= (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("saveRReqIncRoles()...[running].");
		String globaluniqueid							= gdRequest.getParameter("globaluniqueid", "NONE");
		String roles									= gdRequest.getParameter("roles", "NONE");
		String add_incompatible_roles_requirementhandling	= gdRequest.getParameter("add_incompatible_roles_requirementhandling", "NONE");
		gdRequest.log.info("saveRReqIncRoles()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("saveRReqIncRoles()...roles:" + roles);
		gdRequest.log.info("saveRReqIncRoles()...add_incompatible_roles_requirementhandling:" + add_incompatible_roles_requirementhandling);
		String actioninitiatoruniqueid					= "";
		String actioninitiatorname						= "";
		String actioninitiatoruniqueidpropertyname		= "";
		String actioninitiatorobjecttype				= "";
		// Checking the person id before the account id gives a logged-in person priority even when
		// an account id is also present.
		if ((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.personglobaluniqueid();
			actioninitiatorname								= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Person";
		} else if ((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.userglobaluniqueid();
			actioninitiatorname								= dacsession.username();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Account";
		} else {
			actioninitiatorname								= "";
		}
		// A name that is only the separator is replaced by "" before it reaches the log and
		// DataHelper.
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		// Called after all parameters are read, because each getParameter with a rule name adds to
		// the request's validity state. A call placed earlier would miss values read after it.
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRReqIncRoles(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, roles, add_incompatible_roles_requirementhandling);
		// The boolean from DataHelper.saveRReqIncRoles alone decides between the success and error
		// key.
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLEROLE_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLEROLE_SAVE");
		}
	}

	/**
	 * Saves the effective-from settings of a role: requirement mode, mode, a fixed date, an offset
	 * and the offset's min and max. All seven values are plain strings passed straight through.
	 * How the mode chooses between date and offsets is decided in
	 * DataHelper.saveRoleTimeConfigFrom, not here.
	 */
	public void saveRoleTimeConfigFrom(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	throws Exception {	
		DACSession dacsession							= (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("saveRoleTimeConfigFrom()...[running].");
		String globaluniqueid							= gdRequest.getParameter("globaluniqueid", "NONE");
		String add_effective_from_requirementmode		= gdRequest.getParameter("add_effective_from_requirementmode", "NONE");
		String add_effective_from_mode					= gdRequest.getParameter("add_effective_from_mode", "NONE");
		String add_effective_from_date					= gdRequest.getParameter("add_effective_from_date", "NONE");
		String add_effective_from_offset				= gdRequest.getParameter("add_effective_from_offset", "NONE");
		String add_effective_from_minoffset				= gdRequest.getParameter("add_effective_from_minoffset", "NONE");
		String add_effective_from_maxoffset				= gdRequest.getParameter("add_effective_from_maxoffset", "NONE");
		gdRequest.log.info("saveRoleTimeConfigFrom()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("saveRoleTimeConfigFrom()...add_effective_from_requirementmode:" + add_effective_from_requirementmode);
		gdRequest.log.info("saveRoleTimeConfigFrom()...add_effective_from_mode:" + add_effective_from_mode);
		gdRequest.log.info("saveRoleTimeConfigFrom()...add_effective_from_date:" + add_effective_from_date);
		gdRequest.log.info("saveRoleTimeConfigFrom()...add_effective_from_offset:" + add_effective_from_offset);
		gdRequest.log.info("saveRoleTimeConfigFrom()...add_effective_from_minoffset:" + add_effective_from_minoffset);
		gdRequest.log.info("saveRoleTimeConfigFrom()...add_effective_from_maxoffset:" + add_effective_from_maxoffset);
		String actioninitiatoruniqueid					= "";
		String actioninitiatorname						= "";
		String actioninitiatoruniqueidpropertyname		= "";
		String actioninitiatorobjecttype				= "";
		// The initiator is resolved as in the other save methods, so a change to the start
		// settings is attributed to the session's person, or else to its account.
		if ((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.personglobaluniqueid();
			actioninitiatorname								= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Person";
		} else if ((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.userglobaluniqueid();
			actioninitiatorname								= dacsession.username();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Account";
		} else {
			actioninitiatorname								= "";
		}
		// Only an exact "," or ", " is cleared. Names with surrounding text stay as they are.
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRoleTimeConfigFrom(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, add_effective_from_requirementmode, add_effective_from_mode, add_effective_from_date, add_effective_from_offset, add_effective_from_minoffset, add_effective_from_maxoffset);
		// Shares SUCCESS_ROLETIME_SAVE and ERROR_ROLETIME_SAVE with saveRoleTimeConfigUntil. The
		// response key alone does not say which half was saved.
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLETIME_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLETIME_SAVE");
		}
	}

	/**
	 * Counterpart of saveRoleTimeConfigFrom for the effective-until settings. The parameter names
	 * differ only in "until" replacing "from", and the seven values go to
	 * DataHelper.saveRoleTimeConfigUntil in the same order.
	 */
	public void saveRoleTimeConfigUntil(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	throws Exception {
		DACSession dacsession							= (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("saveRoleTimeConfigUntil()...[running].");
		String globaluniqueid							= gdRequest.getParameter("globaluniqueid", "NONE");
		String add_effective_until_requirementmode		= gdRequest.getParameter("add_effective_until_requirementmode", "NONE");
		String add_effective_until_mode					= gdRequest.getParameter("add_effective_until_mode", "NONE");
		String add_effective_until_date					= gdRequest.getParameter("add_effective_until_date", "NONE");
		String add_effective_until_offset				= gdRequest.getParameter("add_effective_until_offset", "NONE");
		String add_effective_until_minoffset			= gdRequest.getParameter("add_effective_until_minoffset", "NONE");
		String add_effective_until_maxoffset			= gdRequest.getParameter("add_effective_until_maxoffset", "NONE");
		gdRequest.log.info("saveRoleTimeConfigUntil()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("saveRoleTimeConfigUntil()...add_effective_until_requirementmode:" + add_effective_until_requirementmode);
		gdRequest.log.info("saveRoleTimeConfigUntil()...add_effective_until_mode:" + add_effective_until_mode);
		gdRequest.log.info("saveRoleTimeConfigUntil()...add_effective_until_date:" + add_effective_until_date);
		gdRequest.log.info("saveRoleTimeConfigUntil()...add_effective_until_offset:" + add_effective_until_offset);
		gdRequest.log.info("saveRoleTimeConfigUntil()...add_effective_until_minoffset:" + add_effective_until_minoffset);
		gdRequest.log.info("saveRoleTimeConfigUntil()...add_effective_until_maxoffset:" + add_effective_until_maxoffset);
		String actioninitiatoruniqueid					= "";
		String actioninitiatorname						= "";
		String actioninitiatoruniqueidpropertyname		= "";
		String actioninitiatorobjecttype				= "";
		// The same person-first initiator lookup as in the from variant. Both halves of the time
		// configuration are therefore attributed identically.
		if ((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.personglobaluniqueid();
			actioninitiatorname								= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Person";
		} else if ((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.userglobaluniqueid();
			actioninitiatorname								= dacsession.username();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Account";
		} else {
			actioninitiatorname								= "";
		}
		// Blank a separator-only name before logging and saving.
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRoleTimeConfigUntil(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, add_effective_until_requirementmode, add_effective_until_mode, add_effective_until_date, add_effective_until_offset, add_effective_until_minoffset, add_effective_until_maxoffset);
		// The same keys as the from variant. A client that saves both halves receives two
		// identical keys.
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLETIME_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLETIME_SAVE");
		}
	}

	/**
	 * Saves up to two approvers for a role, plus an approval mode. Each approver is given both as
	 * a display value and as a global unique id. All five values pass through unchanged. Whether
	 * the ids match the display values is not checked here.
	 */
	public void saveRoleApprovalConfig(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	throws Exception {
		DACSession dacsession								= (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("saveRoleApprovalConfig()...[running].");
		String globaluniqueid								= gdRequest.getParameter("globaluniqueid", "NONE");
		String add_approval_firstapprover					= gdRequest.getParameter("add_approval_firstapprover", "NONE");
		String add_approval_firstapproverglobaluniqueid		= gdRequest.getParameter("add_approval_firstapproverglobaluniqueid", "NONE");
		String add_approval_secondapprover					= gdRequest.getParameter("add_approval_secondapprover", "NONE");
		String add_approval_secondapproverglobaluniqueid	= gdRequest.getParameter("add_approval_secondapproverglobaluniqueid", "NONE");
		String add_approval_mode							= gdRequest.getParameter("add_approval_mode", "NONE");
		gdRequest.log.info("saveRoleApprovalConfig()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("saveRoleApprovalConfig()...add_approval_firstapprover:" + add_approval_firstapprover);
		gdRequest.log.info("saveRoleApprovalConfig()...add_approval_firstapproverglobaluniqueid:" + add_approval_firstapproverglobaluniqueid);
		gdRequest.log.info("saveRoleApprovalConfig()...add_approval_secondapprover:" + add_approval_secondapprover);
		gdRequest.log.info("saveRoleApprovalConfig()...add_approval_secondapproverglobaluniqueid:" + add_approval_secondapproverglobaluniqueid);
		gdRequest.log.info("saveRoleApprovalConfig()...add_approval_mode:" + add_approval_mode);
		String actioninitiatoruniqueid						= "";
		String actioninitiatorname							= "";
		String actioninitiatoruniqueidpropertyname			= "";
		String actioninitiatorobjecttype					= "";
		// The person id has priority over the account id for the initiator, as in every write
		// method of this page.
		if ((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid								= dacsession.personglobaluniqueid();
			actioninitiatorname									= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname					= "globaluniqueid";
			actioninitiatorobjecttype							= "Person";
		} else if ((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid								= dacsession.userglobaluniqueid();
			actioninitiatorname									= dacsession.username();
			actioninitiatoruniqueidpropertyname					= "globaluniqueid";
			actioninitiatorobjecttype							= "Account";
		} else {
			actioninitiatorname									= "";
		}
		// Empty out names consisting only of the separator.
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname									= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRoleApprovalConfig(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, add_approval_firstapprover, add_approval_firstapproverglobaluniqueid, add_approval_secondapprover, add_approval_secondapproverglobaluniqueid, add_approval_mode);
		// The approval keys are the literal strings shown. A false return from
		// DataHelper.saveRoleApprovalConfig maps to the error key.
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLEAPROVAL_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLEAPROVAL_SAVE");
		}
	}

	/**
	 * Saves four order conditions of a role: a whitelist and a blacklist rule, each for requests
	 * for oneself and for others, and each with a name. The four rule texts arrive Base64-encoded
	 * and are decoded to UTF-8. Their names arrive as plain text and are left as they are.
	 */
	public void saveRoleOrderConditions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	throws Exception {
		DACSession dacsession							= (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("saveRoleOrderConditions()...[running].");
		String globaluniqueid							= gdRequest.getParameter("globaluniqueid", "NONE");
		String request_add_whitelist_rule_self			= gdRequest.getParameter("request_add_whitelist_rule_self", "NONE");
		String request_add_whitelist_rule_self_name		= gdRequest.getParameter("request_add_whitelist_rule_self_name", "NONE");
		String request_add_blacklist_rule_self			= gdRequest.getParameter("request_add_blacklist_rule_self", "NONE");
		String request_add_blacklist_rule_self_name		= gdRequest.getParameter("request_add_blacklist_rule_self_name", "NONE");
		String request_add_whitelist_rule_other			= gdRequest.getParameter("request_add_whitelist_rule_other", "NONE");
		String request_add_whitelist_rule_other_name	= gdRequest.getParameter("request_add_whitelist_rule_other_name", "NONE");
		String request_add_blacklist_rule_other			= gdRequest.getParameter("request_add_blacklist_rule_other", "NONE");
		String request_add_blacklist_rule_other_name	= gdRequest.getParameter("request_add_blacklist_rule_other_name", "NONE");
		if ((request_add_whitelist_rule_self != null) && (!request_add_whitelist_rule_self.equals(""))) {
			// Each non-empty rule is decoded on its own. One invalid Base64 value throws
			// IllegalArgumentException and stops the whole save, even when the other three were
			// valid.
			request_add_whitelist_rule_self					= new String(Base64.getDecoder().decode(request_add_whitelist_rule_self), StandardCharsets.UTF_8);
			gdRequest.log.info("saveRoleOrderConditions()...decoded request_add_whitelist_rule_self:" + request_add_whitelist_rule_self);
		}
		if ((request_add_blacklist_rule_self != null) && (!request_add_blacklist_rule_self.equals(""))) {
			request_add_blacklist_rule_self					= new String(Base64.getDecoder().decode(request_add_blacklist_rule_self), StandardCharsets.UTF_8);
			gdRequest.log.info("saveRoleOrderConditions()...decoded request_add_blacklist_rule_self:" + request_add_blacklist_rule_self);
		}
		if ((request_add_whitelist_rule_other != null) && (!request_add_whitelist_rule_other.equals(""))) {
			request_add_whitelist_rule_other				= new String(Base64.getDecoder().decode(request_add_whitelist_rule_other), StandardCharsets.UTF_8);
			gdRequest.log.info("saveRoleOrderConditions()...decoded request_add_whitelist_rule_other:" + request_add_whitelist_rule_other);
		}
		if ((request_add_blacklist_rule_other != null) && (!request_add_blacklist_rule_other.equals(""))) {
			request_add_blacklist_rule_other				= new String(Base64.getDecoder().decode(request_add_blacklist_rule_other), StandardCharsets.UTF_8);
			gdRequest.log.info("saveRoleOrderConditions()...decoded request_add_blacklist_rule_other:" + request_add_blacklist_rule_other);
		}
		// The decoded rule texts were already logged in the decode blocks above. This block logs
		// only the id and the four names.
		gdRequest.log.info("saveRoleOrderConditions()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_whitelist_rule_self_name:" + request_add_whitelist_rule_self_name);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_blacklist_rule_self_name:" + request_add_blacklist_rule_self_name);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_whitelist_rule_other_name:" + request_add_whitelist_rule_other_name);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_blacklist_rule_other_name:" + request_add_blacklist_rule_other_name);
		String actioninitiatoruniqueid					= "";
		String actioninitiatorname						= "";
		String actioninitiatoruniqueidpropertyname		= "";
		String actioninitiatorobjecttype				= "";
		// The initiator is resolved after the decoding, so malformed input fails before the
		// session is consulted.
		if ((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.personglobaluniqueid();
			actioninitiatorname								= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Person";
		} else if ((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))) {
			actioninitiatoruniqueid							= dacsession.userglobaluniqueid();
			actioninitiatorname								= dacsession.username();
			actioninitiatoruniqueidpropertyname				= "globaluniqueid";
			actioninitiatorobjecttype						= "Account";
		} else {
			actioninitiatorname								= "";
		}
		// A separator-only name becomes "".
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		// The arguments alternate rule then name, with self before other and whitelist before
		// blacklist. This order has to match DataHelper.saveRoleOrderConditions parameter for
		// parameter.
		boolean success = DataHelper.saveRoleOrderConditions(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, request_add_whitelist_rule_self, request_add_whitelist_rule_self_name, request_add_blacklist_rule_self, request_add_blacklist_rule_self_name, request_add_whitelist_rule_other, request_add_whitelist_rule_other_name, request_add_blacklist_rule_other, request_add_blacklist_rule_other_name);
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLEORDERCONDITION_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLEORDERCONDITION_SAVE");
		}
	}

	/**
	 * Appends the filtered roles of a folder together with its total and filtered role counts.
	 * @throws DACException
	 */
 	public void filterRolesForFolder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	throws DACException {

		// Parameters are read without rule names, so checkValidationWithException plays no part
		// and nothing here throws ERROR_BAD_REQUEST.
		gdRequest.log.info("...[running]");
		String globaluniqueid							= gdRequest.getParameter("globaluniqueid");
		String name										= gdRequest.getParameter("name");
		String showall									= gdRequest.getParameter("showall");
		gdRequest.log.info("filterRolesForFolder()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterRolesForFolder()...name:" + name);
		gdRequest.log.info("filterRolesForFolder()...showall:" + showall);
		// The unfiltered count doubles as an existence check. When it is null, nothing is appended
		// and the response stays empty. Otherwise the filtered count and the detail rows are
		// fetched with the lower-cased name. name must then be present, or toLowerCase throws
		// NullPointerException.
		XML xmlRolecount							= DataHelper.filterRolesForFolderCount(gdRequest.log, globaluniqueid);

		if (xmlRolecount != null) {
			XML xmlRolecountFilter					= DataHelper.filterRolesForFolderCount(gdRequest.log, globaluniqueid, name.toLowerCase());
			XML xmlRoleDetails						= DataHelper.filterRolesForFolder(gdRequest.log, globaluniqueid, name.toLowerCase(), showall);
			// Only the first child of each count result is attached, the total first and the
			// filtered count second. The detail XML then carries both numbers next to its rows.
			xmlRoleDetails.appendXML(xmlRolecount.getFirstChild());
			xmlRoleDetails.appendXML(xmlRolecountFilter.getFirstChild());
			gdResponse.appendXML(xmlRoleDetails);
		}
	}		

 	/**
 	 * Edit-mode variant. A single DataHelper call returns the folder's roles filtered by the
 	 * lower-cased name and the addedRoles string. No count elements are attached. name must be
 	 * present for toLowerCase.
 	 */
 	public void filterRolesForFolderForEdit(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	throws DACException {

		gdRequest.log.info("...[running]");
		String globaluniqueid							= gdRequest.getParameter("globaluniqueid");
		String name										= gdRequest.getParameter("name");
		String addedRoles								= gdRequest.getParameter("addedRoles");
		gdRequest.log.info("filterRolesForFolderForEdit()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterRolesForFolderForEdit()...name:" + name);
		gdRequest.log.info("filterRolesForFolderForEdit()...addedRoles:" + addedRoles);
		XML xmlSubroles								= DataHelper.filterRolesForFolderForEdit(gdRequest.log, globaluniqueid, name.toLowerCase(), addedRoles);

		gdResponse.appendXML(xmlSubroles);
	}


	
	// --------- ROLES, SUBROLES, RESPONSIBLES, PERSONS --------------------------------------------
	
	public void filterRolesByPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		// Chooses the role source by which identifier is present. A non-empty personglobaluniqueid
		// comes first, then a non-empty processinstanceid. Otherwise the person_ prefixed
		// parameters are used as a map of person data. Only the person branch adds total and
		// filtered counts. The other two branches append the helper's result as it is.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
	    DACActionAccounts dacaction = new DACActionAccounts(dacsession);
	    gdRequest.log.info("...[running]");
	    // The roles already added come from the addedRequirementroles parameter, not from one
	    // named addedRoles.
	    String addedRoles = gdRequest.getParameter("addedRequirementroles");
	    gdRequest.log.info("filterRolesByPerson()...addedRoles:"+addedRoles);
	    XML xmlRoles = new XML("roles");
	    String processinstanceid = gdRequest.getParameter("processinstanceid");
	   	String personglobaluniqueid = gdRequest.getParameter("personglobaluniqueid");
	    // name is lower-cased before branching, so it is required even in the branches that do not
	    // pass it on. A missing name throws NullPointerException.
	    String name = gdRequest.getParameter("name").toLowerCase();
		if(personglobaluniqueid!=null&&!personglobaluniqueid.equalsIgnoreCase(""))
		{
			gdRequest.log.info("filterRolesByPerson()...personglobaluniqueid:"+personglobaluniqueid);
			xmlRoles = dacaction.getAccountsRoleDataHelper().filterRolesByPerson(personglobaluniqueid, addedRoles, name);
			XML xmlRolecount = dacaction.getAccountsRoleDataHelper().filterRolesByPersonCount(personglobaluniqueid, addedRoles);
			XML xmlRolecountFilter = dacaction.getAccountsRoleDataHelper().filterRolesByPersonCount(personglobaluniqueid, addedRoles, name);
			// The same total-then-filtered attachment as the folder filters. The filtered count
			// uses the lower-cased name, the total count does not.
			xmlRoles.appendXML(xmlRolecount.getFirstChild());
			xmlRoles.appendXML(xmlRolecountFilter.getFirstChild());
		}
		else if(processinstanceid!=null&&!processinstanceid.equalsIgnoreCase(""))
		{
			gdRequest.log.info("filterRolesByPerson()...processinstanceid:"+processinstanceid);
			xmlRoles = dacaction.getAccountsRoleDataHelper().filterRolesByProcessInstance(processinstanceid, addedRoles);
		}
		else
		{
			// getParametersWithPrefix collects the person_ parameters into a map. That map stands
			// in for the person's data when neither an id nor a process instance is given.
			HashMap<String,String> personmap = gdRequest.getParametersWithPrefix("person_");
			gdRequest.log.info("filterRolesByPerson()...personmap:"+personmap);
			xmlRoles = dacaction.getAccountsRoleDataHelper().filterRolesByPersonData(personmap,addedRoles);
		}
		gdResponse.appendXML(xmlRoles);
	}
	
	/**
	 * Returns the assigned subroles for the role (for edit operation) by filtering name and status.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 * @throws DACException
	 */
	public void filterSubrolesForRoleForEdit(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		// Only name is lower-cased; status and addedSubroles are passed unchanged. No count
		// elements are added, unlike filterSubrolesForRole. name must be present.
		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String name = gdRequest.getParameter("name");
		String status = gdRequest.getParameter("status");
		String addedSubroles = gdRequest.getParameter("addedSubroles");
		gdRequest.log.info("filterSubrolesForRoleForEdit()...globaluniqueid:"+globaluniqueid);
		gdRequest.log.info("filterSubrolesForRoleForEdit()...name:"+name);
		gdRequest.log.info("filterSubrolesForRoleForEdit()...status:"+status);
		gdRequest.log.info("filterSubrolesForRoleForEdit()...addedSubroles:"+addedSubroles);
		XML xmlSubroles = DataHelper.filterSubrolesForRoleForEdit(gdRequest.log, globaluniqueid, name.toLowerCase(), status, addedSubroles);
		gdResponse.appendXML(xmlSubroles);
	}
	
	/**
	 * Returns the subroles matching the given permissions (rids) of a system, without the excluded subroles.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 * @throws DACException
	 */
	public void getMatchingSubrolesForPermissions(GadgetRequest gdRequest, GadgetSession gdSession,	GadgetResponse gdResponse) throws DACException
	{
		// All three parameters pass through raw, with no lower-casing and no rule names. How
		// systemid and rids match, and how the excluded subroles are left out, is decided by
		// DataHelper.getMatchingSubrolesForPermissions.
		gdRequest.log.info("...[running]");
		String systemid = gdRequest.getParameter("systemid");
		String rids = gdRequest.getParameter("rids");
		String excludedSubroles = gdRequest.getParameter("excludedsubroles");
		gdRequest.log.info("getMatchingSubrolesForPermissions()...systemid:"+systemid);
		gdRequest.log.info("getMatchingSubrolesForPermissions()...rids:"+rids);
		gdRequest.log.info("getMatchingSubrolesForPermissions()...excludedSubroles:"+excludedSubroles);
		XML xmlSubroles = DataHelper.getMatchingSubrolesForPermissions(gdRequest.log, systemid, rids, excludedSubroles);
		gdResponse.appendXML(xmlSubroles);
	}
	
	/**
	 * Returns a list of incompatible roles for the edit role mode 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 * @throws DACException
	 */
	public void filterIncompatibleRolesForRoleForEdit(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		// Reads the same four parameters as filterSubrolesForRoleForEdit, including one named
		// addedSubroles, and hands them to DataHelper.filterIncompatibleRolesForRoleForEdit. Again
		// only name is lower-cased.
		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String name = gdRequest.getParameter("name");
		String status = gdRequest.getParameter("status");
		String addedSubroles = gdRequest.getParameter("addedSubroles");
		gdRequest.log.info("filterIncompatibleRolesForRoleForEdit()...globaluniqueid:"+globaluniqueid);
		gdRequest.log.info("filterIncompatibleRolesForRoleForEdit()...name:"+name);
		gdRequest.log.info("filterIncompatibleRolesForRoleForEdit()...status:"+status);
		gdRequest.log.info("filterIncompatibleRolesForRoleForEdit()...addedSubroles:"+addedSubroles);
		XML xmlSubroles = DataHelper.filterIncompatibleRolesForRoleForEdit(gdRequest.log, globaluniqueid, name.toLowerCase(), status, addedSubroles);
		gdResponse.appendXML(xmlSubroles);
	}
	
	/**
	 * Count-then-details pattern. The unfiltered count comes from an overload that takes no
	 * logger, and it decides whether anything is returned: a null means an empty response. showall
	 * reaches only the row query.
	 */
	public void filterSubrolesForRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
	    String name = gdRequest.getParameter("name");
	    String showall = gdRequest.getParameter("showall");
	    gdRequest.log.info("filterSubrolesForRole()...globaluniqueid:"+globaluniqueid);
		gdRequest.log.info("filterSubrolesForRole()...name:"+name);
		gdRequest.log.info("filterSubrolesForRole()...showall:"+showall);
	    XML xmlRolecount = DataHelper.filterSubrolesForRoleCount(globaluniqueid);
	    if(xmlRolecount!=null)
	    {
	    	XML xmlRolecountFilter = DataHelper.filterSubrolesForRoleCount(gdRequest.log, globaluniqueid, name.toLowerCase());
		    XML xmlRoleDetails = DataHelper.filterSubrolesForRole(gdRequest.log, globaluniqueid, name.toLowerCase(), showall);
			xmlRoleDetails.appendXML(xmlRolecount.getFirstChild());
			xmlRoleDetails.appendXML(xmlRolecountFilter.getFirstChild());
			gdResponse.appendXML(xmlRoleDetails);
	    }
	}
	
	/**
	 * Lists a role's responsibles, filtered by name and orgunit. Both are lower-cased, so both
	 * must be present once the total count is non-null. The counts are attached as in
	 * filterRolesForFolder, total first. showall is read but is not written to the log.
	 */
	public void filterResponsiblesForRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		gdRequest.log.info("...[running]");
	    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
	    String name = gdRequest.getParameter("name");
	    String showall = gdRequest.getParameter("showall");
	    String orgunit = gdRequest.getParameter("orgunit");
	    gdRequest.log.info("filterResponsiblesForRole()...globaluniqueid:"+globaluniqueid);
		gdRequest.log.info("filterResponsiblesForRole()...name:"+name);
		gdRequest.log.info("filterResponsiblesForRole()...orgunit:"+orgunit);
	    XML xmlOrgunitcount = DataHelper.filterResponsiblesForRoleCount(gdRequest.log, globaluniqueid);
	    if(xmlOrgunitcount!=null)
	    {
	    	XML xmlPersoncountFilter = DataHelper.filterResponsiblesForRoleCount(gdRequest.log, globaluniqueid, name.toLowerCase(), orgunit.toLowerCase());
		    XML xmlPersonDetails = DataHelper.filterResponsiblesForRole(gdRequest.log, globaluniqueid, name.toLowerCase(), orgunit.toLowerCase(), showall);
			xmlPersonDetails.appendXML(xmlOrgunitcount.getFirstChild());
			xmlPersonDetails.appendXML(xmlPersoncountFilter.getFirstChild());
			gdResponse.appendXML(xmlPersonDetails);
	    }
	}
	
	/**
	 * Returns the responsibles for the role (for edit operation)
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 * @throws DACException
	 */
	public void filterResponsiblesForRoleForEdit(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		// status is passed before the lower-cased orgunit in the call, although orgunit is read
		// first. Keep this order aligned with DataHelper.filterResponsiblesForRoleForEdit. name
		// and orgunit must be present.
		gdRequest.log.info("...[running]");		
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String name = gdRequest.getParameter("name");
		String orgunit = gdRequest.getParameter("orgunit");
		String status = gdRequest.getParameter("status");
		String addedResponsibles = gdRequest.getParameter("addedResponsibles");
		gdRequest.log.info("filterResponsiblesForRoleForEdit()...globaluniqueid:"+globaluniqueid);
		gdRequest.log.info("filterResponsiblesForRoleForEdit()...name:"+name);
		gdRequest.log.info("filterResponsiblesForRoleForEdit()...orgunit:"+orgunit);
		gdRequest.log.info("filterResponsiblesForRoleForEdit()...status:"+status);
		gdRequest.log.info("filterResponsiblesForRoleForEdit()...addedResponsibles:"+addedResponsibles);
		XML xmlResponsiblecountDetails = DataHelper.filterResponsiblesForRoleForEdit(gdRequest.log, globaluniqueid, name.toLowerCase(), status, orgunit.toLowerCase(), addedResponsibles);
		gdResponse.appendXML(xmlResponsiblecountDetails);
	}
	
	
	
	/**
	 * Persons not yet in addedPersons or existingPersons. The total count depends only on those
	 * two lists. The filtered count and the rows add the lower-cased name and orgunit, and only
	 * the row query receives showall. name is lower-cased at read time.
	 */
	public void filterRemainingPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		gdRequest.log.info("...[running]");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String orgunit = gdRequest.getParameter("orgunit");
		String showall = gdRequest.getParameter("showall");
		String addedPersons = gdRequest.getParameter("addedPersons");
		String existingPersons = gdRequest.getParameter("existingPersons");
		gdRequest.log.info("filterRemainingPersons()...name:"+namelow);
		gdRequest.log.info("filterRemainingPersons()...orgunit:"+orgunit);
		gdRequest.log.info("filterRemainingPersons()...showall:"+showall);
		gdRequest.log.info("filterRemainingPersons()...addedPersons:"+addedPersons);
		gdRequest.log.info("filterRemainingPersons()...existingPersons:"+existingPersons);
		XML xmlPersoncount = DataHelper.filterRemainingPersonsCount(gdRequest.log, addedPersons, existingPersons);
		if(xmlPersoncount!=null)
	    {
	    	XML xmlPersoncountFilter = DataHelper.filterRemainingPersonsCount(gdRequest.log, namelow, addedPersons, existingPersons, orgunit.toLowerCase());
		    XML xmlPersoncountDetails = DataHelper.filterRemainingPersons(gdRequest.log, namelow, addedPersons, existingPersons, showall, orgunit.toLowerCase());
			xmlPersoncountDetails.appendXML(xmlPersoncount.getFirstChild());
			xmlPersoncountDetails.appendXML(xmlPersoncountFilter.getFirstChild());
			gdResponse.appendXML(xmlPersoncountDetails);
	    }
	}
	
	/** Returns the remaining persons for the role, passing the current session person along. */
	public void filterRemainingPersonsForRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		// Lists the remaining persons for one role and passes along the session person's id. The
		// type read from the request is overwritten with "other" before use, so
		// DataHelper.filterRemainingPersonsForRole always receives "other". No count elements are
		// attached.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String orgunit = gdRequest.getParameter("orgunit");
		String showall = gdRequest.getParameter("showall");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String type = gdRequest.getParameter("type");
		type = "other";
		// The session person id is passed without a null check. An account-only session hands on
		// whatever personglobaluniqueid returns.
		String personuniqueid = dacsession.personglobaluniqueid();
		String addedPersons = gdRequest.getParameter("addedPersons");
		String existingPersons = gdRequest.getParameter("existingPersons");
		gdRequest.log.info("filterRemainingPersons()...name:"+namelow);
		gdRequest.log.info("filterRemainingPersons()...orgunit:"+orgunit);
		gdRequest.log.info("filterRemainingPersons()...showall:"+showall);
		gdRequest.log.info("filterRemainingPersons()...addedPersons:"+addedPersons);
		gdRequest.log.info("filterRemainingPersons()...existingPersons:"+existingPersons);
		XML xmlfilterRemaining = DataHelper.filterRemainingPersonsForRole(gdRequest.log, namelow, addedPersons, existingPersons, showall, orgunit.toLowerCase(), globaluniqueid, personuniqueid, type);
		gdResponse.appendXML(xmlfilterRemaining);
	}
	
	/**
	 * Returns the list of matching roles that have not been added or assigned.
	 * You need to apply filter on the role name and the rolefolder.
	 * If globaluniqueid is null or empty, the roles are not filtered for a role.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 * @throws DACException
	 */
	public void filterRemainingRoles(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		// name and rolefolder are lower-cased as they are read, so both parameters must be
		// present, or toLowerCase throws NullPointerException.
		gdRequest.log.info("...[running]");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		if(namelow!=null) namelow = namelow.toLowerCase();
		String rolefolderlow = gdRequest.getParameter("rolefolder").toLowerCase();
		if(rolefolderlow!=null) rolefolderlow = rolefolderlow.toLowerCase();
		String showall = gdRequest.getParameter("showall");
		String systemid = gdRequest.getParameter("systemid");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String addedRoles = gdRequest.getParameter("addedRoles");
		String existingRoles = gdRequest.getParameter("existingRoles");
		String parentroleid = gdRequest.getParameter("parentroleid");
		gdRequest.log.info("filterRemainingRoles()...globaluniqueid:"+globaluniqueid);
		gdRequest.log.info("filterRemainingRoles()...name:"+namelow);
		gdRequest.log.info("filterRemainingRoles()...rolefolder:"+rolefolderlow);
		gdRequest.log.info("filterRemainingRoles()...showall:"+showall);
		gdRequest.log.info("filterRemainingRoles()...addedRoles:"+addedRoles);
		gdRequest.log.info("filterRemainingRoles()...existingRoles:"+existingRoles);
		gdRequest.log.info("filterRemainingRoles()...systemid:"+systemid);
		gdRequest.log.info("filterRemainingRoles()...parentroleid:"+parentroleid);
		// A non-empty globaluniqueid selects the role-scoped queries, which also take that role
		// id. Otherwise the unscoped queries run. In both branches the total count decides whether
		// anything is appended. systemid goes to all three queries, parentroleid only to the row
		// query.
		if(globaluniqueid!=null&&!globaluniqueid.equals(""))
		{
			XML xmlRolecount = DataHelper.filterRemainingRolesForRoleCount(gdRequest.log, globaluniqueid, addedRoles, existingRoles, systemid);
			if(xmlRolecount!=null)
			{
				XML xmlRolecountFilter = DataHelper.filterRemainingRolesForRoleCount(gdRequest.log, globaluniqueid, namelow, rolefolderlow, addedRoles, existingRoles, systemid);
			    XML xmlRolecountDetails = DataHelper.filterRemainingRolesForRole(gdRequest.log, globaluniqueid, namelow, rolefolderlow, addedRoles, existingRoles, showall, systemid, parentroleid);
				xmlRolecountDetails.appendXML(xmlRolecount.getFirstChild());
				xmlRolecountDetails.appendXML(xmlRolecountFilter.getFirstChild());
				gdResponse.appendXML(xmlRolecountDetails);
			}
		}
		else
		{
			// The unscoped total count ignores name and rolefolder. Only the filtered count and
			// the rows use them.
			XML xmlRolecount = DataHelper.filterRemainingRolesCount(gdRequest.log, addedRoles, existingRoles, systemid);
			if(xmlRolecount!=null)
			{
				XML xmlRolecountFilter = DataHelper.filterRemainingRolesCount(gdRequest.log, namelow, rolefolderlow, addedRoles, existingRoles, systemid);
			    XML xmlRolecountDetails = DataHelper.filterRemainingRoles(gdRequest.log, namelow, rolefolderlow, addedRoles, existingRoles, showall, systemid, parentroleid);
				xmlRolecountDetails.appendXML(xmlRolecount.getFirstChild());
				xmlRolecountDetails.appendXML(xmlRolecountFilter.getFirstChild());
				gdResponse.appendXML(xmlRolecountDetails);		
			}
		}
	}
	
	public void filterRemainingRolesForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		// Lists the remaining roles for a target: a person id, else a process instance, else the
		// person_ parameters. In each branch the logged-in person's node properties are read from
		// the graph database through Roles.dacconnection. They are handed to DataHelper together
		// with the target data and the optional rolefolder.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		String processinstanceid = gdRequest.getParameter("processinstanceid");
		String personglobaluniqueid = gdRequest.getParameter("personglobaluniqueid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		String rolefolder = gdRequest.getParameter("rolefolder");
		// rolefolder is optional. It is lower-cased only when non-empty and otherwise passed on as
		// null or "".
		if(rolefolder!=null&&!rolefolder.equals(""))rolefolder = rolefolder.toLowerCase();
		String addedRoles = gdRequest.getParameter("addedRequirementroles");
		String existingRoles = gdRequest.getParameter("existingRequirementroles");
		gdRequest.log.info("filterRemainingRolesForPerson()...personglobaluniqueid:"+personglobaluniqueid);
		gdRequest.log.info("filterRemainingRolesForPerson()...processinstanceid:"+processinstanceid);
		gdRequest.log.info("filterRemainingRolesForPerson()...name:"+namelow);
		gdRequest.log.info("filterRemainingRolesForPerson()...showall:"+showall);
		gdRequest.log.info("filterRemainingRolesForPerson()...addedRoles:"+addedRoles);
		gdRequest.log.info("filterRemainingRolesForPerson()...existingRoles:"+existingRoles);
		// The session's person id selects the current person's node. It is not checked for null
		// before the lookup.
		String currentperson_globaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("filterRemainingRolesForPerson()...currentperson_globaluniqueid:"+currentperson_globaluniqueid);
		XML xmlfilterRemaining = null;
		if(personglobaluniqueid!=null&&!personglobaluniqueid.equalsIgnoreCase(""))
		{
			// A GraphException from the property lookups is printed and swallowed, which leaves
			// xmlfilterRemaining null for the append at the end.
			try {
				HashMap<String,String> currentpersonmap = Roles.dacconnection.dacsystemdb().db().
																						getNodeAllPropertiesStringHashMap("Person","globaluniqueid",currentperson_globaluniqueid);
				gdRequest.log.info("filterRemainingRolesForPerson()...currentpersonmap:"+currentpersonmap);
				HashMap<String,String> targetpersonmap = Roles.dacconnection.dacsystemdb().db().
																		getNodeAllPropertiesStringHashMap("Person","globaluniqueid",personglobaluniqueid);
				gdRequest.log.info("filterRemainingRolesForPerson()...targetpersonmap:"+targetpersonmap);
				xmlfilterRemaining = DataHelper.filterRemainingRolesForPersonData(gdSession, gdRequest, dacsession, gdRequest.log, namelow, addedRoles, existingRoles, showall, targetpersonmap, currentpersonmap,rolefolder);
			} catch (GraphException e) {e.printStackTrace();}
		}
		else if(processinstanceid!=null&&!processinstanceid.equalsIgnoreCase(""))
		{
			try {
				HashMap<String,String> currentpersonmap = Roles.dacconnection.dacsystemdb().db().
																						getNodeAllPropertiesStringHashMap("Person","globaluniqueid",currentperson_globaluniqueid);
				gdRequest.log.info("filterRemainingRolesForPerson()...currentpersonmap:"+currentpersonmap);
				// Process-instance nodes are looked up by their processinstanceid property rather
				// than by globaluniqueid.
				HashMap<String,String> processinstancemap = Roles.dacconnection.dacsystemdb().db().
																getNodeAllPropertiesStringHashMap("ProcessInstance","processinstanceid",processinstanceid);
				gdRequest.log.info("filterRemainingRolesForPerson()...processinstancemap:"+processinstancemap);
				xmlfilterRemaining = DataHelper.filterRemainingRolesForPersonData(gdSession, gdRequest, dacsession, gdRequest.log, namelow, addedRoles, existingRoles, showall, processinstancemap, currentpersonmap,rolefolder);
			} catch (GraphException e) {e.printStackTrace();}
		}
		else
		{
			try {
				HashMap<String,String> currentpersonmap = Roles.dacconnection.dacsystemdb().db().
																						getNodeAllPropertiesStringHashMap("Person","globaluniqueid",currentperson_globaluniqueid);
				gdRequest.log.info("filterRemainingRolesForPerson()...currentpersonmap:"+currentpersonmap);
				// Without an id or a process instance, the person_ parameters take the place of a
				// stored target person.
				HashMap<String,String> personmap = gdRequest.getParametersWithPrefix("person_");
				gdRequest.log.info("filterRemainingRolesForPerson()...personmap:"+personmap);
				xmlfilterRemaining = DataHelper.filterRemainingRolesForPersonData(gdSession, gdRequest, dacsession, gdRequest.log, namelow, addedRoles, existingRoles, showall, personmap, currentpersonmap,rolefolder);
			}catch (GraphException e) {e.printStackTrace();}
		}
		// The result of whichever branch ran is appended here. After a swallowed GraphException
		// this is null.
		gdResponse.appendXML(xmlfilterRemaining);
	}
	
	/**
	 * Persons assigned to a role. The filtered count and the rows add expiresin, passed raw, to
	 * the lower-cased name and orgunit. Only the row query gets showall. name and orgunit must be
	 * present once the total count is non-null.
	 */
	public void filterAssignedPersonsForRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String name = gdRequest.getParameter("name");
		String orgunit = gdRequest.getParameter("orgunit");
		String expiresin = gdRequest.getParameter("expiresin");
		String showall = gdRequest.getParameter("showall");
		gdRequest.log.info("filterAssignedPersonsForRole()...globaluniqueid:"+globaluniqueid);
		gdRequest.log.info("filterAssignedPersonsForRole()...name:"+name);
		gdRequest.log.info("filterAssignedPersonsForRole()...orgunit:"+orgunit);
		XML xmlPersoncount = DataHelper.filterAssignedPersonsForRoleCount(gdRequest.log, globaluniqueid);
		if(xmlPersoncount!=null)
		{
			XML xmlPersoncountFilter = DataHelper.filterAssignedPersonsForRoleCount(gdRequest.log, globaluniqueid, name.toLowerCase(), orgunit.toLowerCase(), expiresin);
			XML xmlPersonDetails = DataHelper.filterAssignedPersonsForRole(gdRequest.log, globaluniqueid, name.toLowerCase(), orgunit.toLowerCase(), expiresin, showall);
			xmlPersonDetails.appendXML(xmlPersoncount.getFirstChild());
			xmlPersonDetails.appendXML(xmlPersoncountFilter.getFirstChild());
			gdResponse.appendXML(xmlPersonDetails);
		}
	}



	

	/**
	 * requirement is lower-cased along with name and orgunit, so all three must be present once
	 * the total count for the role is non-null. The counts are attached total first, then
	 * filtered.
	 */
	public void filterRequestForRolePersonRelation(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String globaluniqueid = gdRequest.getParameter("globaluniqueid");
			String name = gdRequest.getParameter("name");
			String orgunit = gdRequest.getParameter("orgunit");
			String requirement = gdRequest.getParameter("requirement");
			String showall = gdRequest.getParameter("showall");
			gdRequest.log.info("filterRequestForRolePersonRelation()...globaluniqueid:" + globaluniqueid);
			gdRequest.log.info("filterRequestForRolePersonRelation()...name:" + name);
			gdRequest.log.info("filterRequestForRolePersonRelation()...orgunit:" + orgunit);
			gdRequest.log.info("filterRequestForRolePersonRelation()...requirement:" + requirement);
			XML xmlPersoncount = DataHelper.filterRequestForRolePersonRelationCount(gdRequest.log, globaluniqueid);
			if (xmlPersoncount != null) {
				XML xmlPersoncountFilter = DataHelper.filterRequestForRolePersonRelationCount(gdRequest.log, globaluniqueid, name.toLowerCase(), orgunit.toLowerCase(), requirement.toLowerCase());
				XML xmlPersonDetails = DataHelper.filterRequestForRolePersonRelation(gdRequest.log, globaluniqueid, name.toLowerCase(), orgunit.toLowerCase(), requirement.toLowerCase() , showall);
				xmlPersonDetails.appendXML(xmlPersoncount.getFirstChild());
				xmlPersonDetails.appendXML(xmlPersoncountFilter.getFirstChild());
				gdResponse.appendXML(xmlPersonDetails);
			}
	}
	
	/**
	 * A plain pass-through: rolerequestid goes to DataHelper.getOpenRequirementsForRR and its XML
	 * is appended without counts.
	 */
	public void getOpenRequirementsForRR(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String rolerequestid = gdRequest.getParameter("rolerequestid");
			gdRequest.log.info("getOpenRequirementsForRR()...rolerequestid:" + rolerequestid);
			XML xmlPersoncountDetails = DataHelper.getOpenRequirementsForRR(gdRequest.log, rolerequestid );
			gdResponse.appendXML(xmlPersoncountDetails);
	}
	
	/**
	 * As in the responsibles edit filter, status is passed ahead of the lower-cased orgunit.
	 * addedPersons goes last, unchanged.
	 */
	public void filterAssignedPersonsForRoleForEdit(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String globaluniqueid = gdRequest.getParameter("globaluniqueid");
			String name = gdRequest.getParameter("name");
			String orgunit = gdRequest.getParameter("orgunit");
			String status = gdRequest.getParameter("status");
			String addedPersons = gdRequest.getParameter("addedPersons");
			gdRequest.log.info("filterAssignedPersonsForRoleForEdit()...globaluniqueid:" + globaluniqueid);
			gdRequest.log.info("filterAssignedPersonsForRoleForEdit()...name:" + name);
			gdRequest.log.info("filterAssignedPersonsForRoleForEdit()...orgunit:" + orgunit);
			gdRequest.log.info("filterAssignedPersonsForRoleForEdit()...status:" + status);
			gdRequest.log.info("filterAssignedPersonsForRoleForEdit()...addedPersons:" + addedPersons);
			XML xmlPersoncountDetails = DataHelper.filterAssignedPersonsForRoleForEdit(gdRequest.log, globaluniqueid, name.toLowerCase(), status, orgunit.toLowerCase(), addedPersons);
			gdResponse.appendXML(xmlPersoncountDetails);
			
	}
	
	/**
	 * Lists a role's permissions behind the usual total-count gate. The fully qualified class name
	 * refers to the same DataHelper as the import. Only name is lower-cased.
	 */
	public void filterAssignedPermissionsForRole(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String globaluniqueid = gdRequest.getParameter("globaluniqueid");
			String name = gdRequest.getParameter("name");
			String showall = gdRequest.getParameter("showall");
			gdRequest.log.info("filterAssignedPermissionsForRole()...globaluniqueid:" + globaluniqueid);
			gdRequest.log.info("filterAssignedPermissionsForRole()...name:" + name);
			XML xmlPermissioncount = de.melvinia.gadget.DataHelper.filterAssignedPermissionsForRoleCount(gdRequest.log, globaluniqueid);
			if (xmlPermissioncount != null) {
				XML xmlPermissioncountFilter = de.melvinia.gadget.DataHelper.filterAssignedPermissionsForRoleCount(gdRequest.log, globaluniqueid, name.toLowerCase());
				XML xmlPermissionDetails = de.melvinia.gadget.DataHelper.filterAssignedPermissionsForRole(gdRequest.log, globaluniqueid, name.toLowerCase(), showall);
				xmlPermissionDetails.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissionDetails.appendXML(xmlPermissioncountFilter.getFirstChild());
				gdResponse.appendXML(xmlPermissionDetails);
			}
	}
	
	/**
	 * Previews a rule. encodedcondition holds Base64 of the condition text, for example the value
	 * that generateRulesXML returns. It is decoded as UTF-8 and run through testRuleXML. An empty
	 * or missing value leaves the response untouched.
	 */
	public void previewRuleResponse(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");
			String encodedcondition = gdRequest.getParameter("encodedcondition");
			gdRequest.log.info("previewRuleResponse()...encodedcondition:"+encodedcondition);
			if(encodedcondition !=null && !encodedcondition.equals("")) {
				// Invalid Base64 makes the decoder throw IllegalArgumentException. It is
				// unchecked, so it passes the DACException clause and leaves the method.
				byte[] decodedpasswordBytes = Base64.getDecoder().decode(encodedcondition);
				String decodedcondition = new String(decodedpasswordBytes, StandardCharsets.UTF_8);
				gdRequest.log.info("previewRuleResponse()...decodedcondition:"+decodedcondition);
				
				// testRuleXML returns null when the rule cannot be parsed or the query fails. That
				// null is logged and handed to appendXML as it is.
				XML preview = testRuleXML(gdRequest,gdSession,decodedcondition);
				gdRequest.log.info("previewRuleResponse()...preview:"+preview);
				gdResponse.appendXML(preview);
			}
	}
	
	/**
	 * Turns a rule condition into a Cypher WHERE fragment through RuleEngine. The query it builds
	 * matches persons, optionally their manager and their org units at levels one to five. It
	 * returns at most ten rows, sorted by surname and then given name, and appends a personcount
	 * node. On RuleException or GraphException the trace is printed and null is returned.
	 */
	public XML testRuleXML (GadgetRequest gdRequest,
	  		GadgetSession gdSession, String rule) {
		
		gdRequest.log.info("testRuleXML()...running");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		try {
			RuleEngine engine = new RuleEngine(rule);
			// The filter is generated for the alias person, which must match the variable in
			// MATCH(person:Person). Renaming one without the other breaks the query.
			String cypherfilter = engine.getCypherStatementFilter("person");
			gdRequest.log.info("testRuleXML()...cypherfilter:" + cypherfilter);
			
			String statement ="MATCH(person:Person)";
		    statement += "\r\n";
		    statement += "WHERE "+ cypherfilter;
		    statement += "\r\n";
		    // Each OPTIONAL MATCH keeps persons that have no manager or no org unit at a given
		    // level. The missing values come back null. A person with several managers yields one
		    // row per manager, which can use up the ten-row limit.
		    statement += "OPTIONAL MATCH (person)<-[:IS_PERSONMANAGER]-(r:Person) ";
		    statement += "\r\n";
		    statement += "OPTIONAL MATCH (person)-[:ASSIGNED_TO_LEVEL1]->(o1:Orgunit)";
		    statement += "\r\n";
		    statement += "OPTIONAL MATCH (person)-[:ASSIGNED_TO_LEVEL2]->(o2:Orgunit)";
		    statement += "\r\n";
		    statement += "OPTIONAL MATCH (person)-[:ASSIGNED_TO_LEVEL3]->(o3:Orgunit)";
		    statement += "\r\n";
		    statement += "OPTIONAL MATCH (person)-[:ASSIGNED_TO_LEVEL4]->(o4:Orgunit)";
		    statement += "\r\n";
		    statement += "OPTIONAL MATCH (person)-[:ASSIGNED_TO_LEVEL5]->(o5:Orgunit)";
		    statement += "\r\n";
		    statement += "RETURN "
		    + "person.surname as surname, person.givenname as givenname, person.type as type, person.status as status, person.statusreason as statusreason, person.statusadditional as statusadditional, "
		    + "o1.name as department1, o2.name as department2, o3.name as department3, o4.name as department4, o5.name as department5, "
		    + "r.givenname as responsible_givenname, r.surname as responsible_surname "
		    + "\r\n"
		    + "ORDER BY surname, givenname limit 10";
			// The query runs on the graph database reached through the session's connection. The
			// two names passed to getXML label the result structure that persons.count() and the
			// client later work on.
			XML persons = dacaction.dacsession().dacconnection().dacsystemdb().db().getXML(statement, "persons","person");
	    	gdRequest.log.info("testRuleXML()...persons:" + persons);
	    	// The count is taken from the returned XML after the query and stored as text in a
	    	// personcount node on the same document.
	    	String count = Integer.toString(persons.count());
	    	persons.appendNode("personcount", count);
	    return persons;
		} catch (RuleException | GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Tests a filter against one of four kinds of object. filter must be present and valid Base64.
	 * After decoding as UTF-8, every backslash is doubled, so a\b becomes a\\b before the text
	 * reaches the helper. filtertype ACCOUNTS, PERMISSIONS or ROLES selects that test. Any other
	 * value, including null, tests the filter against persons.
	 */
	public void testRule(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		gdRequest.log.info("...testRule...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		String filtertype = gdRequest.getParameter("filtertype");
		String filter = gdRequest.getParameter("filter");
		byte[] decodedpasswordBytes = Base64.getDecoder().decode(filter);
		filter = new String(decodedpasswordBytes, StandardCharsets.UTF_8);
		// The doubling runs on the decoded text. A value that already contains \\ therefore ends
		// up with four backslashes.
		filter = filter.replace("\\", "\\\\");
		
		gdRequest.log.info("filtertype: " + filtertype);
		gdRequest.log.info("filter: " + filter);
		
		if (filtertype != null && filtertype.equals("ACCOUNTS")) {
			XML accounts = dacaction.getAccountsRoleDataHelper().testAccountRule(filter);
			gdResponse.appendXML(accounts);
		} 
		else if (filtertype != null && filtertype.equals("PERMISSIONS")) {
			XML permissions = dacaction.getAccountsRoleDataHelper().testSecurityObjectRule(filter);
			gdResponse.appendXML(permissions);
		} 
		else if (filtertype != null && filtertype.equals("ROLES")) {
			XML roles = dacaction.getAccountsRoleDataHelper().testRoleRule(filter);
			gdResponse.appendXML(roles);
		}
		else {
			XML persons = dacaction.getAccountsRoleDataHelper().testPersonRule(filter);
			gdResponse.appendXML(persons);
		}
	}
	
	/**
	 * Edit view of a role's permissions. name and application are lower-cased and must be present.
	 * addedPermissions and addedSubroles go through as raw strings, with application between them
	 * in the call.
	 */
	public void filterAssignedPermissionsForRoleForEdit(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String globaluniqueid = gdRequest.getParameter("globaluniqueid");
			String name = gdRequest.getParameter("name");
			String application = gdRequest.getParameter("application");
			String addedPermissions = gdRequest.getParameter("addedPermissions");
			String addedSubroles = gdRequest.getParameter("addedSubroles");
			gdRequest.log.info("filterAssignedPermissionsForRoleForEdit()...globaluniqueid:" + globaluniqueid);
			gdRequest.log.info("filterAssignedPermissionsForRoleForEdit()...name:" + name);
			gdRequest.log.info("filterAssignedPermissionsForRoleForEdit()...application:" + application);
			gdRequest.log.info("filterAssignedPermissionsForRoleForEdit()...addedPermissions:" + addedPermissions);
			gdRequest.log.info("filterAssignedPermissionsForRoleForEdit()...addedSubroles:" + addedSubroles);
			XML xmlPersoncountDetails = DataHelper.filterAssignedPermissionsForRoleForEdit(gdRequest.log, globaluniqueid, name.toLowerCase(), addedPermissions, application.toLowerCase(), addedSubroles);
			gdResponse.appendXML(xmlPersoncountDetails);
			
	}
	
	/**
	 * Differs from the other remaining-item filters. The rows are fetched first and always
	 * appended. Only the count elements depend on a non-null total count. name and application are
	 * lower-cased up front and must be present.
	 */
	public void filterRemainingPermissions(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String name = gdRequest.getParameter("name");
			name = name.toLowerCase();
			String application = gdRequest.getParameter("application");
			application = application.toLowerCase();
			String showall = gdRequest.getParameter("showall");
			String addedPermissions = gdRequest.getParameter("addedPermissions");
			String existingPermissions = gdRequest.getParameter("existingPermissions");
			gdRequest.log.info("filterRemainingPermissions()...name:" + name);
			gdRequest.log.info("filterRemainingPermissions()...application:" + application);
			gdRequest.log.info("filterRemainingPermissions()...showall:" + showall);
			gdRequest.log.info("filterRemainingPermissions()...addedPermissions:" + addedPermissions);
			gdRequest.log.info("filterRemainingPermissions()...existingPermissions:" + existingPermissions);

			XML xmlfilterRemaining = DataHelper.filterRemainingPermissions(gdRequest.log,name, addedPermissions, existingPermissions, showall, application);
			
			
			// The total count uses only the two lists. The filtered count also takes the
			// lower-cased name and application.
			XML xmlPermissioncount = de.melvinia.gadget.DataHelper.filterRemainingPermissionsCount(gdRequest.log, addedPermissions, existingPermissions);
			if (xmlPermissioncount != null) {
				XML xmlPermissioncountFilter = de.melvinia.gadget.DataHelper.filterRemainingPermissionsCount(gdRequest.log, name, addedPermissions, existingPermissions, application);
				xmlfilterRemaining.appendXML(xmlPermissioncount.getFirstChild());
				xmlfilterRemaining.appendXML(xmlPermissioncountFilter.getFirstChild());
			}
			gdResponse.appendXML(xmlfilterRemaining);
	}
	
	/**
	 * Identities assigned to a role, behind the usual total-count gate, filtered by the
	 * lower-cased name only.
	 */
	public void filterAssignedIdentitiesForRole(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String globaluniqueid = gdRequest.getParameter("globaluniqueid");
			String name = gdRequest.getParameter("name");
			String showall = gdRequest.getParameter("showall");
			gdRequest.log.info("filterAssignedIdentitiesForRole()...globaluniqueid:" + globaluniqueid);
			gdRequest.log.info("filterAssignedIdentitiesForRole()...name:" + name);
			XML xmlIdentitiescount = DataHelper.filterAssignedIdentitiesForRoleCount(gdRequest.log, globaluniqueid);
			if (xmlIdentitiescount != null) {
				XML xmlIdentitiescountFilter = DataHelper.filterAssignedIdentitiesForRoleCount(gdRequest.log, globaluniqueid, name.toLowerCase());
				XML xmlIdentitiesDetails = DataHelper.filterAssignedIdentitiesForRole(gdRequest.log, globaluniqueid, name.toLowerCase(), showall);
				xmlIdentitiesDetails.appendXML(xmlIdentitiescount.getFirstChild());
				xmlIdentitiesDetails.appendXML(xmlIdentitiescountFilter.getFirstChild());
				gdResponse.appendXML(xmlIdentitiesDetails);
			}
	}
	
	/**
	 * Edit variant without count elements. status and addedIdentities pass unchanged, name is
	 * lower-cased.
	 */
	public void filterAssignedIdentitiesForRoleForEdit(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String globaluniqueid = gdRequest.getParameter("globaluniqueid");
			String name = gdRequest.getParameter("name");
			String status = gdRequest.getParameter("status");
			String addedIdentities = gdRequest.getParameter("addedIdentities");
			gdRequest.log.info("filterAssignedIdentitiesForRoleForEdit()...globaluniqueid:" + globaluniqueid);
			gdRequest.log.info("filterAssignedIdentitiesForRoleForEdit()...name:" + name);
			gdRequest.log.info("filterAssignedIdentitiesForRoleForEdit()...status:" + status);
			gdRequest.log.info("filterAssignedIdentitiesForRoleForEdit()...addedIdentities:" + addedIdentities);
			XML xmlIdentitiescountDetails = DataHelper.filterAssignedIdentitiesForRoleForEdit(gdRequest.log, globaluniqueid, name.toLowerCase(), status, addedIdentities);
			gdResponse.appendXML(xmlIdentitiescountDetails);
			
	}
	
	/**
	 * Identities outside addedIdentities and existingIdentities. name is lower-cased before
	 * logging and before every query. The total count ignores the name.
	 */
	public void filterRemainingIdentities(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String name = gdRequest.getParameter("name");
			name = name.toLowerCase();
			String showall = gdRequest.getParameter("showall");
			String addedIdentities = gdRequest.getParameter("addedIdentities");
			String existingIdentities = gdRequest.getParameter("existingIdentities");
			gdRequest.log.info("filterRemainingIdentities()...name:" + name);
			gdRequest.log.info("filterRemainingIdentities()...showall:" + showall);
			gdRequest.log.info("filterRemainingIdentities()...addedIdentities:" + addedIdentities);
			gdRequest.log.info("filterRemainingIdentities()...existingIdentities:" + existingIdentities);

			XML xmlRolecount = DataHelper.filterRemainingIdentitiesCount(gdRequest.log,addedIdentities, existingIdentities);
			if (xmlRolecount != null) {
				XML xmlRolecountFilter = DataHelper.filterRemainingIdentitiesCount(gdRequest.log,name, addedIdentities, existingIdentities);
				XML xmlRolecountDetails = DataHelper.filterRemainingIdentities(gdRequest.log,name, addedIdentities, existingIdentities, showall);
				xmlRolecountDetails.appendXML(xmlRolecount.getFirstChild());
				xmlRolecountDetails.appendXML(xmlRolecountFilter.getFirstChild());
				gdResponse.appendXML(xmlRolecountDetails);
			}
	}
	
	
	/**
	 * Lists integration packages for the session and its language. A DACSessionException is logged
	 * and becomes a generic error on the response instead of propagating. In that case nothing
	 * else is appended.
	 */
	public void getIntegrationpackages(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("...[running]");
		try 
		{
			gdResponse.appendXML(DACIntegrationpackage.getIntegrationpackages(dacsession,gdSession.getLanguage()));
		}
		catch (DACSessionException e) 
		{
			gdRequest.log.error("...[ERROR]: ", e);
			gdResponse.setError();
		}
	}
	
	/**
	 * No parameters: the full company list from DataHelper.getCompanies is appended.
	 */
	public void getCompanies(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getCompanies()...[running].");
		gdResponse.appendXML(DataHelper.getCompanies(gdRequest.log));
	}
	
	/**
	 * showhidden comes from the session, not the request, and defaults to "false" when unset. Only
	 * something that stores "showhidden" in the session can change what this returns.
	 */
	public void getSystems(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getSystems()...[running].");
		String showhidden=(String)gdSession.getParameterFromSession("showhidden");
		if (showhidden==null) showhidden="false";
		gdResponse.appendXML(DataHelper.getSystems(gdRequest.log,showhidden));
	}
	
	/**
	 * The same showhidden handling as getSystems, feeding the variant used by the roles filter.
	 */
	public void getSystemsForRolesFilter(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getSystemsForRolesFilter()...[running].");
		String showhidden=(String)gdSession.getParameterFromSession("showhidden");
		if (showhidden==null) showhidden="false";
		gdResponse.appendXML(DataHelper.getSystemsForRolesFilter(gdRequest.log,showhidden));
	}
	
	/**
	 * No parameters: all role models from DataHelper.getRoleModels.
	 */
	public void getRoleModels(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleModels()...[running].");
		gdResponse.appendXML(DataHelper.getRoleModels(gdRequest.log));
	}
	
	
	/**
	 * Appends two separate XML blocks for the same systemid: first the folder tree, then the
	 * result of DataHelper.getRolesWithoutRelation. The client receives them in that order.
	 */
	public void getRoleFoldersForRoleModel(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleModels()...[running].");
		String systemid = gdRequest.getParameter("systemid");
		gdResponse.appendXML(DataHelper.getRoleFoldersForRoleModel(gdRequest.log,systemid));
		
		gdResponse.appendXML(DataHelper.getRolesWithoutRelation(gdRequest.log,systemid));
	}
	
	/**
	 * Looks up one person-permission pair within a role model. The call passes the role model id
	 * first, although it is read last.
	 */
	public void getPersonPermissionRelationDetails(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getPersonPermissionRelationDetails()...[running].");
		String globaluniqueidperson = gdRequest.getParameter("globaluniqueidperson");
		String globaluniqueidpermission = gdRequest.getParameter("globaluniqueidpermission");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		gdResponse.appendXML(DataHelper.getPersonPermissionRelationDetails(gdRequest.log, rolemodelid, globaluniqueidperson, globaluniqueidpermission));
	}
	
	/**
	 * Details of one permission in a role model. Both ids pass through unchecked, with the role
	 * model id first.
	 */
	public void getPermissionDetailsForRoleSlider(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getPermissionDetailsForRoleSlider()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		gdResponse.appendXML(DataHelper.getPermissionDetailsForRoleSlider(gdRequest.log,rolemodelid,globaluniqueid));
	}
	
	/**
	 * Single role folder by globaluniqueid, appended as DataHelper.getRoleFolder returns it.
	 */
	public void getRolefolder(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRolefolder()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRoleFolder(gdRequest.log,globaluniqueid));
	}
	
	/**
	 * Single role by globaluniqueid, appended as DataHelper.getRole returns it.
	 */
	public void getRole(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRole()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRole(gdRequest.log,globaluniqueid));
	}
	
	/**
	 * The approval configuration of a role, the read side of saveRoleApprovalConfig.
	 */
	public void getRoleAprovalConfig(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleAprovalConfig()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRoleAprovalConfig(gdRequest.log, globaluniqueid));
	}
	
	/**
	 * The time configuration of a role, the read side of the two saveRoleTimeConfig methods.
	 */
	public void getRoleTimeConfig(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleTimeConfig()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRoleTimeConfig(gdRequest.log, globaluniqueid));
	}



    /**
     * The stored order conditions of a role, the read side of saveRoleOrderConditions.
     */
    public void getRoleOrderConditions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleOrderConditions()...[running].");
        String globaluniqueid = gdRequest.getParameter("globaluniqueid");

        gdResponse.appendXML(DataHelper.getRoleOrderConditions(gdRequest.log, globaluniqueid));
    }

    /**
     * The role model for a systemid.
     */
    public void getRoleModel(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleModel()...[running].");
        String systemid = gdRequest.getParameter("systemid");
        gdResponse.appendXML(DataHelper.getRoleModel(gdRequest.log, systemid));
    }

    /**
     * The folder subtree below globaluniqueid.
     */
    public void getRoleFoldersSubTree(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleFoldersSubTree()...[running].");

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        gdResponse.appendXML(DataHelper.getRoleFoldersSubTree(gdRequest.log, globaluniqueid));
    }

    /**
     * The role subtree below globaluniqueid, from DataHelper.getRolesSubTree.
     */
    public void getRoleSubTree(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleSubTree()...[running].");

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        gdResponse.appendXML(DataHelper.getRolesSubTree(gdRequest.log, globaluniqueid));
    }

    /**
     * First org level for a company. company goes through validationCompany, and
     * checkValidationWithException throws before the query when it fails.
     */
    public void getLevel1(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getLevel1()...[running].");
        String company = gdRequest.getParameter("company", validationCompany);

        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getLevel1(gdRequest.log, company));
    }

    /**
     * Second level below level1 within a company. DataHelper.getLevel2 takes level1 before
     * company.
     */
    public void getLevel2(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getLevel2()...[running].");
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);

        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getLevel2(gdRequest.log, level1, company));
    }

    /**
     * Third level. Both upper levels use validationLevel, and all three values are checked before
     * the query runs.
     */
    public void getLevel3(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getLevel3()...[running].");
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String company = gdRequest.getParameter("company", validationCompany);

        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getLevel3(gdRequest.log, level1, level2, company));
    }

    /**
     * Persons for the matrix view, filtered by company, three org levels, user type and status.
     * Every parameter carries a rule. usertype and status use inline rule names instead of the
     * fields.
     */
    public void filterPersonsForMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPersonsForMatrixView()...[running].");
        gdRequest.log.info("filterPersonsForMatrixView()...[company]. " + gdRequest.getParameter("company", validationCompany));
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.filterPersonsForMatrixView(gdRequest.log, company, level1, level2, level3, usertype, status));
    }

    /**
     * Adds systemids, checked as a comma list, and a role model id to the person filters. The
     * helper receives rolemodelid first and systemids last.
     */
    public void filterBusinessRolesForMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterBusinessRolesForMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids", validationList);
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        String rolemodelid = gdRequest.getParameter("rolemodelid", "DEFAULT");
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.filterBusinessRolesForMatrixView(gdRequest.log, rolemodelid, company, level1, level2, level3, usertype, status, systemids));
    }

    /**
     * The same filters as the business-roles matrix, but without a role model.
     */
    public void filterPermissionsForMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPermissionsForMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids", validationList);
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.filterPermissionsForMatrixView(gdRequest.log, company, level1, level2, level3, usertype, status, systemids));
    }

    /**
     * None of these parameters carries a rule name and checkValidationWithException is not called.
     * surname and givenname are lower-cased only when non-empty, so null or "" passes through
     * unchanged.
     */
    public void filterPermissionsForPersonMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPermissionsForPersonMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids");
        String surname = gdRequest.getParameter("surname");
        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();
        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");

        gdResponse.appendXML(DataHelper.filterPermissionsForPersonMatrixView(gdRequest.log, rolemodelid, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, systemids));
    }

    /**
     * Manager variant. The manager is the session person, so the rows are scoped to whoever is
     * logged in rather than to a request parameter.
     */
    public void filterPermissionsForPersonManagerMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPermissionsForPersonMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String managerglobaluniqueid = dacsession.personglobaluniqueid();
        String surname = gdRequest.getParameter("surname");

        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();
        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");

        gdResponse.appendXML(DataHelper.filterPermissionsForPersonManagerMatrixView(gdRequest.log, managerglobaluniqueid, rolemodelid, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, systemids));
    }

    /**
     * Builds the column for one right across the persons in pidlist, filtered by org data.
     * switcher is read with a BOOLEAN condition, and every parameter is validated before
     * DataHelper runs.
     */
    public void getPermissionColumnForPersonListByGlobaluniqueid(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getPermissionColumnForPersonListByGlobaluniqueid()...[running].");
        String rolemodelid = gdRequest.getParameter("rolemodelid", "DEFAULT");
        String right = gdRequest.getParameter("right", "DEFAULT");
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        String pidlist = gdRequest.getParameter("pidlist", validationList);
        String switcher = gdRequest.getParameter("switcher", new Validation(new Condition("BOOLEAN")));
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getPermissionColumnForPersonListByGlobaluniqueid(gdRequest.log, rolemodelid, right, company, level1, level2, level3, usertype, status, pidlist, switcher));
    }

    /**
     * Paged column for the person matrix. page defaults to 1 and size to 10. For example, page=3
     * with size absent asks for page 3 with pagesize 10. A non-numeric page or size throws
     * NumberFormatException. sortfield falls back to surname when it is missing, empty or "name",
     * and sortdirection falls back to ASC.
     */
    public void getPMColForPersonMatrixListByGlobaluniqueid(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getPMColForPersonMatrixListByGlobaluniqueid()...[running].");
        String right = gdRequest.getParameter("right", "DEFAULT");
        String surname = gdRequest.getParameter("surname");
        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();

        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");
        String pidlist = gdRequest.getParameter("pidlist", validationList);
        String switcher = gdRequest.getParameter("switcher", new Validation(new Condition("BOOLEAN")));
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        // The defaults apply only when the parameter is null or "". Any other text must parse as
        // an int.
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !(gdRequest.getParameter("page").equals("")))
        {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !(gdRequest.getParameter("size").equals("")))
        {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        if (sortfield == null || sortfield.equals("name") || sortfield.equals(""))
        {
            sortfield = "surname";
        }
        if (sortdirection == null || sortdirection.equals(""))
        {
            sortdirection = "ASC";
        }

        gdResponse.appendXML(DataHelper.getPMColForPersonMatrixListByGlobaluniqueid(gdRequest.log, rolemodelid, right, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, pidlist, switcher, sortfield, sortdirection, pagesize, page));
    }

    /**
     * Manager variant. The manager is the session person, switcher is fixed to "false" and pidlist
     * is not read. The paging and sort defaults match getPMColForPersonMatrixListByGlobaluniqueid.
     */
    public void getPMColForPersonManagerMatrixListByGlu(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getPMColForPersonManagerMatrixListByGlu()...[running].");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String right = gdRequest.getParameter("right", "DEFAULT");
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        String surname = gdRequest.getParameter("surname");
        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();

        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");
        String switcher = "false";
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !(gdRequest.getParameter("page").equals("")))
        {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !(gdRequest.getParameter("size").equals("")))
        {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        if (sortfield == null || sortfield.equals("name") || sortfield.equals(""))
        {
            sortfield = "surname";
        }
        if (sortdirection == null || sortdirection.equals(""))
        {
            sortdirection = "ASC";
        }

        gdResponse.appendXML(DataHelper.getPMColForPersonManagerMatrixListByGlu(gdRequest.log, managerglobaluniqueid, rolemodelid, right, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, switcher, sortfield, sortdirection, pagesize, page));
    }

    public void createRoleWithRolePersonRelation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("createRoleWithRolePersonRelation()...[running].");

        String rolemodelid = "2";
        String parentroleid = "200001";

        String rolename = "Testrolle 2";
        String roledescription = "Testrolle 2";
        String rids = "{fd69f8d9-6632-c64e-934f-fd69f8d96632},{873998b3-668c-ba43-8c73-873998b3668c},{873998b3-668c-ba43-8c73-873998b3668c}";
        String pids = "{bf8b1936-00f6-6449-84ab-bf8b193600f6},uniqueid: {20dfab50-8a8c-2240-9c93-20dfab508a8c}";
        String subroleid = "";

        DataHelper.createRole(gdRequest.log, rolemodelid, parentroleid, rolename, roledescription, rids, pids, subroleid);
    }

    /**
     * Adds the rights in rids to the role parentroleid. Both are validated first. The method sets
     * no success or error key, so apart from a thrown validation failure the client learns nothing
     * of the outcome.
     */
    public void addRightToRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("addRightToRole()...[running].");

        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String rids = gdRequest.getParameter("rids", validationList);
        checkValidationWithException(gdRequest);

        DataHelper.addRightToRole(gdRequest.log, roleid, rids);
    }

    /**
     * Nests subroleid under parentroleid. Both ids must pass INTEGER before
     * DataHelper.addRoleToRole runs.
     */
    public void addRoleToRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("addRoleToRole()...[running].");

        String parentroleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String subroleid = gdRequest.getParameter("subroleid", "INTEGER");
        gdRequest.log.info("addRoleToRole()...roleid:" + parentroleid);
        gdRequest.log.info("addRoleToRole()...rids:" + subroleid);
        checkValidationWithException(gdRequest);

        DataHelper.addRoleToRole(gdRequest.log, parentroleid, subroleid);
    }

    /**
     * Assigns the persons in pids to the role parentroleid, after both values have been validated.
     */
    public void addPersonToRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("addPersonToRole()...[running].");

        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String pids = gdRequest.getParameter("pids", validationList);
        gdRequest.log.info("addPersonToRole()...roleid:" + roleid);
        gdRequest.log.info("addPersonToRole()...pids:" + pids);
        checkValidationWithException(gdRequest);

        DataHelper.addPersonToRole(gdRequest.log, roleid, pids);
    }

    /**
     * Removes the rights in rids from the role. Like addRightToRole, it writes no key to the
     * response.
     */
    public void deleteRightFromRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("deleteRightFromRole()...[running].");
        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String rids = gdRequest.getParameter("rids", validationList);
        checkValidationWithException(gdRequest);

        DataHelper.deleteRightFromRole(gdRequest.log, roleid, rids);
    }

    /**
     * Removes subroleid from parentroleid. Both must pass INTEGER first.
     */
    public void deleteRoleFromRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("deleteRoleFromRole()...[running].");

        String parentroleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String subroleid = gdRequest.getParameter("subroleid", "INTEGER");
        gdRequest.log.info("deleteRoleFromRole()...parentroleid:" + parentroleid);
        gdRequest.log.info("deleteRoleFromRole()...subroleid:" + subroleid);
        checkValidationWithException(gdRequest);

        DataHelper.deleteRoleFromRole(gdRequest.log, parentroleid, subroleid);
    }

    /**
     * Removes the persons in pids from the role, after validation.
     */
    public void deletePersonFromRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("deletePersonFromRole()...[running].");

        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String pids = gdRequest.getParameter("pids", validationList);
        gdRequest.log.info("deletePersonFromRole()...roleid:" + roleid);
        gdRequest.log.info("deletePersonFromRole()...pids:" + pids);
        checkValidationWithException(gdRequest);

        DataHelper.deletePersonFromRole(gdRequest.log, roleid, pids);
    }

    /**
     * Gate run before writes. If any parameter read with a rule failed, the status code and the
     * offending value go to standard output and the error log, and an Exception with message
     * ERROR_BAD_REQUEST is thrown. It checks the state collected so far, so it must follow every
     * rule-checked getParameter call.
     */
    private void checkValidationWithException(GadgetRequest gdRequest) throws Exception
    {
        if (!(gdRequest.isValidRequest()))
        {
            System.out.println("Invalid Request: " + gdRequest.getStatuscode() + "Invalid Value: " + gdRequest.getStatusvalue());
            gdRequest.log.error("...[" + gdRequest.getStatuscode() + "] invalid value: " + gdRequest.getStatusvalue());
            throw new Exception("ERROR_BAD_REQUEST");
        }
    }

    /**
     * Policy summary for the session person. Only the package and category come from the request,
     * so the target cannot be chosen by the client here.
     */
    public void getPoliciesSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
    {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String policypackage = gdRequest.getParameter("policypackage");
        String policycategory = gdRequest.getParameter("policycategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info("...[running]");
        gdRequest.log.info("policypackage: " + policypackage);
        gdRequest.log.info("policycategory: " + policycategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlPoliciesSummary = dacaction.getPoliciesSummary(targetobjectid, policypackage, policycategory);

        gdResponse.appendXML(xmlPoliciesSummary);
    }

    /**
     * Reports summary with the same targeting: the session person, with package category and
     * category from the request.
     */
    public void getReportsSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
    {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
        String reportcategory = gdRequest.getParameter("reportcategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info("...[running]");
        gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
        gdRequest.log.info("reportcategory: " + reportcategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlReportsSummary = dacaction.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);

        gdResponse.appendXML(xmlReportsSummary);
    }



  /**
   * Policy overview for the session person, with a risk filter from the request and the session
   * language for localised output.
   */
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

  /**
   * Reads the whole file and decodes it as UTF-8. On any IOException the trace is printed and ""
   * is returned, so callers cannot tell a failed read from an empty file.
   */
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

    // Builds a condition element with the two link nodes and a groups element holding one group
    // per group number, each with one rule per condition number. An empty string is stored when
    // there are no att- parameters, otherwise the condition's text. The DataHelper result alone
    // picks the success or error key.
    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");
    String rulename = gdRequest.getParameter("rulename");

    gdRequest.log.info("...generateRules()...globaluniqueid: " + globaluniqueid);

    XML condition = new XML("condition");
    // group-link and withinGroup-link become group_nexus and group_internal_nexus at the top of
    // the condition.
    condition.appendNode("group_nexus", gdRequest.getParameter("group-link"));
    condition.appendNode("group_internal_nexus", gdRequest.getParameter("withinGroup-link"));
    XML groups = new XML("groups");
    HashMap<String, String> parameters = gdRequest.getParameterAsHashmap();
    // Nested maps run from group number to condition number to attribute-value pairs.
    // computeIfAbsent creates each level on first use, so repeated keys for one slot overwrite the
    // earlier value.
    HashMap<Integer, HashMap<Integer, HashMap<String, String>>> groupedParams = new HashMap<>();
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      String key = entry.getKey();

      if (key.startsWith("att-")) {
        gdRequest.log.debug(key);
        // Each att- key is split at hyphens and colons. parts[1] is the attribute, parts[3] the
        // group and parts[5] the condition. For example, att-surname-g-1-c-2 gives att, surname,
        // g, 1, c, 2 and files the value under group 1, condition 2, key surname. Fewer than six
        // parts throws ArrayIndexOutOfBoundsException, and non-numeric numbers throw
        // NumberFormatException.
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
    // HashMap iteration order is not defined, so the group and rule elements need not follow their
    // numbers. The numbers themselves are not written into the XML.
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

    // With no att- parameters, an empty string is stored instead of the condition element, which
    // would still hold the two link nodes.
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
    // Builds the same condition XML as generateRules but stores nothing. The XML text is
    // Base64-encoded and returned in an encodedcondition node, the form that previewRuleResponse
    // accepts.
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
        // The same key format and part indexes as generateRules. The same exceptions apply for
        // short or non-numeric keys.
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
      // The text of the whole condition element, links and groups included, is encoded in one
      // piece.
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

    // Counterpart of generateRules: reads back the condition stored for globaluniqueid and appends
    // it as DataHelper returns it.
    gdRequest.log.info("...[running]");

    String globaluniqueid = gdRequest.getParameter("globaluniqueid");

    gdRequest.log.info("...getRule()...globaluniqueid: " + globaluniqueid);

    XML rule = DataHelper.getRuleCondition(gdRequest.log, globaluniqueid);
    gdResponse.appendXML(rule);
  }

  /**
   * Returns one entry per selectable object type. The list holds only Person, which is also the
   * only type that getAttributes answers.
   */
  public void getTypes(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    // Double-brace initialisation creates an anonymous ArrayList subclass holding the single
    // entry.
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

  /**
   * Attributes for the type given in the Typ parameter. Only Person returns entries, from
   * DataHelper.getPersonPropertiesForFilter. Any other type yields an empty attributes element,
   * and a missing Typ throws NullPointerException at contentEquals.
   */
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

  /**
   * The operator names come straight from RuleOperator.getOperatorNamesXML. Nothing is read from
   * the request.
   */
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

    // The decoded text of param becomes the name of a new XML element rather than its content. An
    // absent or empty param gives an element named x. Any other value must be valid Base64, or the
    // decoder throws IllegalArgumentException.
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
    // Both paths are canonicalised first, which resolves .. segments and symbolic links.
    // Path.startsWith then compares whole name elements, so form1x is not inside form1. An
    // IOException counts as outside.
    try {
      return f.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  // Returns the text in the given language of the first element whose translationkey matches.
  private String getTranslation(Iterator<Element> iterator, String language, String translationkey) {
    // Consumes the iterator while scanning, so a second lookup needs a fresh one. The first
    // element whose translationkey equals the key wins. An element without a translationkey throws
    // NullPointerException, and null is returned when nothing matches.
    while (iterator.hasNext()) {
      Element element = iterator.next();
      String key = element.elementText("translationkey");
      if (key.equals(translationkey)) {
        return element.elementText(language);
      }
    }
    return null;
  }

  /**
   * Serves a form schema file from forms/form1 under Roles.resourcepath as a file named
   * test_form.json. Every translation key in it is replaced by its text in the session language. A
   * schemafile that resolves outside that folder is logged and the schema stays empty, while the
   * translation pass still runs over the empty text.
   */
  public void getSchema(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

    gdRequest.log.debug("getSchema()...[running]");

    String schemaFile = gdRequest.getParameter("schemafile");
    String schemaFolder = Roles.resourcepath + "forms" + File.separator + "form1";
    String schemaPath = schemaFolder + File.separator + schemaFile;
    File schemaSource = new File(schemaPath);
    String schema = "";
    // The containment check guards the path built from the request's schemafile, so names such as
    // ../x are refused before readFile runs.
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
    // Replacement is plain text and runs in file order. A key that is a substring of another key
    // must come after the longer one, or it cuts into it. Each entry needs text for the session
    // language, because String.replace throws NullPointerException on a null replacement.
    while (iterator.hasNext()) {
      Element element = iterator.next();
      String translationkey = element.elementText("translationkey");
      gdRequest.log.debug(translationkey);
      gdRequest.log.debug(element.elementText(language));
      schema = schema.replace(translationkey, element.elementText(language));
    }

    gdRequest.log.debug(schema);

    // The response switches to file mode, and the schema's bytes in the platform default charset
    // become the file content.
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

    // The target person defaults to the session person and is replaced by the globaluniqueid
    // parameter when that is non-empty. With neither, nothing is appended. Exceptions from the
    // helper are printed, not rethrown, so the client gets an empty response rather than an error.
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

    // The same target choice as getAssignedRolesForPerson: session person unless globaluniqueid is
    // given. The helper's excessive-permission XML is logged and appended.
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

    // Missing permissions for the session person or the given globaluniqueid. Failures are printed
    // and leave the response empty.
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

  /**
   * Quickfilter counts for one person, chosen the same way as in getAssignedRolesForPerson, for
   * the given systemid.
   */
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

  /**
   * Quickfilter over all persons for a system. No person id is involved.
   */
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

  /**
   * My-team quickfilter keyed by the session person as manager. A missing session person id is
   * passed on unchecked.
   */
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

  /**
   * The total count is fetched outside the try, so a DACException there propagates, while failures
   * in the filtered count or the rows are printed and leave the response empty. name is
   * lower-cased only when non-empty. expiresin passes raw to both filtered queries.
   */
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

  /**
   * Same structure as filterDirectRoleForPerson, with requirement in place of expiresin.
   * requirement goes only to the row query, not to the filtered count.
   */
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

  /**
   * Excessive permissions for a person. The filtered count and the rows take application and name,
   * each lower-cased when non-empty, in the order application, systemid, name. Failures after the
   * total count are printed, not thrown.
   */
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



	/**
	 * Missing permissions mirror the excessive filter, with the same argument order and the same
	 * split between the propagating total count and the swallowed later calls.
	 */
	public void filterMissingPermissionForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String name = gdRequest.getParameter("name");
		if(name != null && !name.equals("")) {
			name = name.toLowerCase();
		}
		String application = gdRequest.getParameter("application");
		if(application != null && !application.equals("")) {
			application = application.toLowerCase();
		}
		String systemid = gdRequest.getParameter("systemid");
		String showall = gdRequest.getParameter("showall");
		
		XML xmlPermissioncount = dacaction.getAccountsRoleDataHelper().filterMissingPermissionForPersonCount(globaluniqueid, systemid);
		if(xmlPermissioncount != null) {
			try {
				XML xmlPermissioncountFilter = dacaction.getAccountsRoleDataHelper().filterMissingPermissionForPersonCount(globaluniqueid, application, systemid, name);
				XML xmlPermissions = dacaction.getAccountsRoleDataHelper().filterMissingPermissionForPerson(globaluniqueid, application, systemid, name, showall);
				xmlPermissions.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissions.appendXML(xmlPermissioncountFilter.getFirstChild());
				gdResponse.appendXML(xmlPermissions);
			}
			catch(Exception e) {
				e.printStackTrace();
			}	
		}
	} /*Ende filterMissingPermissionForPerson*/
	
	/**
	 * Roles for which the person is responsible. The filtered count takes name before systemid,
	 * the row query systemid before name.
	 */
	public void filterRoleResponsibleForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String showall = gdRequest.getParameter("showall");
		String name = gdRequest.getParameter("name");
		if(name != null && !name.equals("")) {
			name = name.toLowerCase();
		}
		
		XML xmlRolecount = dacaction.getAccountsRoleDataHelper().filterRoleResponsibleForPersonCount(globaluniqueid, systemid);
		if(xmlRolecount != null) {
			try {
				XML xmlPermissioncountFilter = dacaction.getAccountsRoleDataHelper().filterRoleResponsibleForPersonCount(globaluniqueid, name, systemid);
				XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterRoleResponsibleForPerson(globaluniqueid, systemid, name, showall);
				xmlRoles.appendXML(xmlRolecount.getFirstChild());
				xmlRoles.appendXML(xmlPermissioncountFilter.getFirstChild());
				gdResponse.appendXML(xmlRoles);
			}
			catch(Exception e) {
				e.printStackTrace();
			}	
		}
	} /*Ende filterRoleResponsibleForPerson*/
	
	/**
	 * System-wide excessive-permission quickfilter. Only systemid is read.
	 */
	public void getExcessivePermissionQuickfilterForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getExcessivePermissionQuickfilterForAllPersons(systemid);
		gdResponse.appendXML(xmlRoles);
	}
	
	/**
	 * System-wide missing-permission quickfilter. Only systemid is read.
	 */
	public void getMissingPermissionQuickfilterForAllPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String systemid = gdRequest.getParameter("systemid");
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getMissingPermissionQuickfilterForAllPersons(systemid);
		gdResponse.appendXML(xmlRoles);
	}
	
	/**
	 * Appends two independent blocks: the active role models, then the reports summary for the
	 * session person with the requested package category and category.
	 */
	public void getRolesViewGeneralInformation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getActiveRoleModels();
		gdResponse.appendXML(xmlRoles);
		
		String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
		String reportcategory = gdRequest.getParameter("reportcategory");
		String targetobjectid = dacsession.personglobaluniqueid();
		
		gdRequest.log.info("...[running]");
		gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
		gdRequest.log.info("reportcategory: " + reportcategory);
		gdRequest.log.info("targetobjectid: " + targetobjectid);
		
		XML xmlReportsSummary =dacaction.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);
		gdResponse.appendXML(xmlReportsSummary);
	}
	
	/**
	 * Only the active role models, the same XML as the first block of
	 * getRolesViewGeneralInformation.
	 */
	public void getActiveRoleModels(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getActiveRoleModels();
		gdResponse.appendXML(xmlRoles);
	}
	
	
	/**
	 * Paged person list for the roles view. Paging defaults to page 1 with 10 rows. For example,
	 * page=2 and size=25 pass page 2 and pagesize 25. A missing, empty or "name" sortfield becomes
	 * surname, and a missing sortdirection becomes ASC. surname and givenname are lower-cased when
	 * non-empty.
	 */
	public void filterPersonsForRolesView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String isresponsible = gdRequest.getParameter("isresponsible");
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String hasrolerequests = gdRequest.getParameter("hasrolerequests");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String systemid = gdRequest.getParameter("systemid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		
		// The helper takes status before type, although type is read first.
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForRolesView(
				systemid,
				surname,
				givenname,
				isresponsible,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				hasrolerequests,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);		
	}
	
	
	/**
	 * The same paging and sort defaults, with rolemodelid and systemids instead of systemid, and
	 * without the responsible and role-request flags.
	 */
	public void filterPersonsForRolesMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String systemids = gdRequest.getParameter("systemids");
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForRolesMatrixView(
				rolemodelid,
				systemids,
				surname,
				givenname,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);	
	}
	
	
	/**
	 * Manager matrix. The session person is passed as the manager ahead of all request filters,
	 * with the same paging and sort defaults.
	 */
	public void filterPersonsForManagerRolesMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		String systemids = gdRequest.getParameter("systemids");
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForManagerRolesMatrixView(
				managerglobaluniqueid,
				rolemodelid,
				systemids,
				surname,
				givenname,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);	
	}
	
	/**
	 * The manager id is read from the session just before the call. The other filters, paging and
	 * sort defaults match filterPersonsForRolesView.
	 */
	public void filterPersonsForRolesViewMyTeam(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		String surname = gdRequest.getParameter("surname");
		if(surname != null && !surname.equals("")) {
			surname = surname.toLowerCase();
		}
		String givenname = gdRequest.getParameter("givenname");
		if(givenname != null && !givenname.equals("")) {
			givenname = givenname.toLowerCase();
		}
		String isresponsible = gdRequest.getParameter("isresponsible");
		String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
		String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
		String hasroles = gdRequest.getParameter("hasroles");
		String hasrolerequests = gdRequest.getParameter("hasrolerequests");
		String type = gdRequest.getParameter("type");
		String status = gdRequest.getParameter("status");
		String systemid = gdRequest.getParameter("systemid");
		String sortfield = gdRequest.getParameter("sortfield");
		gdRequest.getParameter("sorttype");
		String sortdirection = gdRequest.getParameter("sortdirection");
		int pagesize = 10;
		int page = 1;
		
		if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));
		}
		if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));
		}
		if(sortfield == null || sortfield.equals("name") || sortfield.equals("")) {
			sortfield="surname";
		}
		if(sortdirection == null || sortdirection.equals("")) {
			sortdirection="ASC";
		}
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().filterPersonsForRolesViewMyTeam(
				managerglobaluniqueid,
				systemid,
				surname,
				givenname,
				isresponsible,
				hasexcessivepermissions,
				hasmissingpermissions,
				hasroles,
				hasrolerequests,
				status,
				type,
				sortfield,
				sortdirection,
				pagesize,
				page
				);
		gdResponse.appendXML(xmlRoles);		
	}
	
	
	// Rollendetails einer Person für die übergebene "systemid"
	public void getPersonDetailsForRoles(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		// Pass-through of globaluniqueid and systemid to getPersonDetailsForRoles, with no count
		// elements.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");
		
		XML xmlRoles = dacaction.getAccountsRoleDataHelper().getPersonDetailsForRoles(globaluniqueid, systemid);
		gdResponse.appendXML(xmlRoles);
	}
	
	
	//XML Information zu einer Person
	public void getPersonAllDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
		// Uses the base DACAction, whose getPersonAllDetails supplies the XML for globaluniqueid.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		gdRequest.log.info("...[running]");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		XML xmlPersonDetails = null;
		xmlPersonDetails = dacaction.getPersonAllDetails(globaluniqueid);
		gdResponse.appendXML(xmlPersonDetails);
	}
	
	// Startet die Generierung eines Rollenmodells als Task
	public void generateRolemodel(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		// Starts role-model generation as a background task on Roles.taskmanager. All parameters
		// are validated before a task is built. A technique that is null or equals test, ignoring
		// case, runs RoleModelTestGenerationTask with fixed arguments and the number of system
		// ids. Any other value runs RoleModelGenerationTask with every parameter. The task id goes
		// into the session and the task's XML into the response.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("generateRolemodel()...[running].");

		// Parameter zur Rollenmodellbeschreibung
		String name = gdRequest.getParameter("name", "DEFAULT");
		String description = gdRequest.getParameter("description", "DEFAULT");
		String status = gdRequest.getParameter("status", "DEFAULT");
		String systemtypeid = "roles";
		String provisioningenabled = "false";
		gdRequest.log.info("generateRolemodel()...name:"+name);
		gdRequest.log.info("generateRolemodel()...description:"+description);
		gdRequest.log.info("generateRolemodel()...status:"+status);
		gdRequest.log.info("generateRolemodel()...systemtypeid:"+systemtypeid);
		gdRequest.log.info("generateRolemodel()...provisioningenabled:"+provisioningenabled);

		// Initiator der Aktion (eingeloggte Person oder Account)
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";

		// The initiator is resolved here, not inside the task, and passed to
		// RoleModelGenerationTask as plain strings.
		if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		}
		else if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		}
		else {
			actioninitiatorname = "";
		}
		
		// A separator-only name is blanked before it is handed to the task.
		if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
			actioninitiatorname = "";
		}

		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);

		// Systemids der betreffenden Systemdatenquellen
		String systemids = gdRequest.getParameter("systemids", "DEFAULT");
		// systemids is split at commas. "4,7" yields two ids, which also sizes a test task as 2.
		// An empty string still yields one empty id.
		String[] aSystemids = systemids.split(",");

		// Parameter der Rollenmodellgenerierung
		String language = gdRequest.getParameter("language", "DEFAULT");
		String technique = gdRequest.getParameter("technique", "DEFAULT");
		String companyglobaluniqueid = gdRequest.getParameter("companyglobaluniqueid", "DEFAULT");
		String orgunit1globaluniqueid = gdRequest.getParameter("orgunit1globaluniqueid", "DEFAULT");
		String orgunit2globaluniqueid = gdRequest.getParameter("orgunit2globaluniqueid", "NONE");
		String orgunit3globaluniqueid = gdRequest.getParameter("orgunit3globaluniqueid", "NONE");
		String generaterules = gdRequest.getParameter("generaterules", "NONE");
		
		// Revalidates all business critical information
		checkValidationWithException(gdRequest);
		
		// Capacity is checked before any task is built. Without it the response carries
		// ERROR_NOMORE_CAPACITY, and no task or session entry is created.
		if (Roles.taskmanager.hasAvailableCapacity()) {
			String taskid = null;
			if (technique == null || technique.equalsIgnoreCase("test")) {
				RoleModelTestGenerationTask realisticTest = new RoleModelTestGenerationTask(gdRequest.log, dacsession,
						3000L, true, aSystemids.length);
				
				taskid = Roles.taskmanager.startTask(realisticTest);
			} else {
				RoleModelGenerationTask task = new RoleModelGenerationTask(gdRequest.log, dacsession, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, name, description, status, systemtypeid, provisioningenabled, aSystemids, language, technique, companyglobaluniqueid, orgunit1globaluniqueid, orgunit2globaluniqueid, orgunit3globaluniqueid, generaterules);
				taskid = Roles.taskmanager.startTask(task);
			}

			if (taskid != null) {
				gdRequest.log.info("...successfully create task for rolemodell generation with taskid: " + taskid);
				// The id is saved in the session so that getRolemodelGenerationStatus can find the
				// task when the client sends no taskid.
				gdSession.saveParameterInSession("generaterolemodeltaskid", taskid);
				gdResponse.appendXML(Roles.taskmanager.getTask(taskid).toXML());
				gdResponse.setSuccess("SUCCESS_ROLEMODEL_GENERATE");
			} else {
				gdRequest.log.error("...error creating task for rolemodell generation.");
				gdResponse.setError("ERROR_ROLEMODEL_GENERATE");
			}		
		} else {	
			gdRequest.log.error("...error creating task cause of missing capacity");
			gdResponse.setError("ERROR_NOMORE_CAPACITY");
		}
	}
	
	
	/**
	 * Returns the XML of the task named by taskid. When the request value is null, it falls back
	 * to the id that generateRolemodel saved in the session.
	 */
	public void getRolemodelGenerationStatus(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("getRolemodelGenerationStatus()...[running].");

		// TaskID für die Kontrolle des Rollenmodell-Generierungsjobs
		String taskid = gdRequest.getParameter("taskid", "NONE");
		if (taskid==null) {
			// TaskID aus der Session
			taskid=(String) gdSession.getParameterFromSession("generaterolemodeltaskid");
		}

		XML xmlTaskstatus = Roles.taskmanager.getTask(taskid).toXML();
		gdResponse.appendXML(xmlTaskstatus);
	}
	
	//Suche nach einer Person
	public void searchForPerson(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) {
		// Finds persons by lower-cased full name, so name must be present. A DACException is
		// printed and leaves the response empty.
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);

		gdRequest.log.info("...[running]");
		String name = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		gdRequest.log.info("...name:"+name);		
		try {
			XML xmlsearchForPerson = dacaction.getPersonhelper().findPersonsWithFullName(name, showall);
			gdResponse.appendXML(xmlsearchForPerson);
		} catch (DACException e) {
			e.printStackTrace();
		}
	} //Ende Suche nach einer Person



    // Array für die Validierung

    /**
     *
     * Methode um Personen anhand ihrer IDs zu suchen
     *
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     *
     * @throws Exception Fehlerwerte
     */
    public void getPersonsByPids(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        // Looks up persons for the comma-separated pids list, read through validationList, and
        // appends the result.
        gdRequest.log.info("...[running].");

        //Vorbereiten der Parameter
        String pids =  gdRequest.getParameter("pids", validationList);
        gdRequest.log.info("getPersonsByPids()...pids:"+pids);
        XML xmlsearchForPerson = DataHelper.getPersonsByPids(gdRequest.log, pids);

        gdResponse.appendXML(xmlsearchForPerson);

    }


    /**
     *
     * Methode um Konto-Berechtigungen zu suchen
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     * @throws Exception Fehlerwerte
     */
    public void getRightsByRids(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        // Looks up rights for the comma-separated rids list, read through validationList.
        gdRequest.log.info("getRightsByRids()...[running].");

        //Vorbereiten der Parameter
        String rids = gdRequest.getParameter("rids", validationList);

        gdRequest.log.info("getRightsByRids()...rids:"+rids);
        XML xmlRights = DataHelper.getRightsByRids(gdRequest.log, rids);
        gdResponse.appendXML(xmlRights);

    }


    /**
     *
     * Methode um neue Zuweisungen anzulegen
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     * @throws Exception Fehlerwerte
     */
    public void setRelationsToCreate(GadgetRequest gdRequest, GadgetSession gdSession,
                                     GadgetResponse gdResponse) throws Exception {

        // Queues person-right relations for creation. pids and rids, both read through
        // validationList, go together with an ActionInitiatorObject to the provisioning helper.
        // Nothing is written to the response.
        gdRequest.log.info("setRelationToCreate()...[running].");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        // The four initiator strings start empty and stay empty when the session carries neither a
        // person nor an account id.
        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }

        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);

        // The initiator strings are bundled here in the same order in which the DataHelper calls
        // elsewhere take them.
        ActionInitiatorObject ai = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        String pidlist =  gdRequest.getParameter("pids", validationList);
        String ridlist =  gdRequest.getParameter("rids", validationList);

        dacaction.getAccountsProvisioningHelper().setRelationsToCreate(pidlist, ridlist, ai);
    }

    /**
     *
     * Methode um Zuweisungen zu löschen
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     *
     * @throws Exception Fehlerwerte
     */
    public void setRelationsToDelete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {


        // Deletion counterpart of setRelationsToCreate, with the same initiator bundle and list
        // parameters.
        gdRequest.log.info("setRelationsToDelete()...[running].");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";

        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";

        } else {
            actioninitiatorname = "";
        }

        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
        // Built only after the name cleanup, so the object carries the blanked name.
        ActionInitiatorObject ai = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

        String pidlist =  gdRequest.getParameter("pids", validationList);
        String ridlist =  gdRequest.getParameter("rids", validationList);

        dacaction.getAccountsProvisioningHelper().setRelationsToDelete(pidlist, ridlist, ai);
    }


    /**
     * Methode um die Anzahl der offenen Tasks zu ermitteln
     */
    public void getApproverTaskCount(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        // Open task count for the session person as approver. No request parameters are used.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        gdRequest.log.info("...[running]");

        XML xml = DataHelper.getApproverTaskCount(gdRequest.log, approverglobaluniqueid);

        gdResponse.appendXML(xml);
    }


    /**
     * Methode um offene Tasks für Person zu bestimmen
     */
    public void filterApproverTasks(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        // ftName and ftDepartment are lower-cased and must be present. ftType, ftStatus and
        // ftRuntime pass raw. Page 1 and size 10 are the defaults, overridden by numeric page and
        // size parameters.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("ftName").toLowerCase();
        String department = gdRequest.getParameter("ftDepartment").toLowerCase();
        String type = gdRequest.getParameter("ftType");
        String status = gdRequest.getParameter("ftStatus");
        String runtime = gdRequest.getParameter("ftRuntime");

        // Sort-Parameter ermitteln
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        // Pagination-Parameter ermitteln
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }

        gdRequest.log.info("name: " + name);
        gdRequest.log.info("department: " + department);
        gdRequest.log.info("type: " + type);
        gdRequest.log.info("status: " + status);
        gdRequest.log.info("runtime: " + runtime);

        XML xml = DataHelper.filterApproverTasks(gdRequest.log, approverglobaluniqueid, name, department, type, status, runtime, sortfield, sortdirection, pagesize, page);
        gdRequest.log.info("xml: " + xml);

        gdResponse.appendXML(xml);
    }


    /**
     * Methode um offene Role Tasks für Person zu bestimmen
     */
    public void filterTasksForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        // Tasks of the session approver for the object globaluniqueid, behind the total-count
        // gate. name and rolemodelname are lower-cased and must be present. The session person's
        // id is appended as currentuserglobaluniqueid.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        gdRequest.log.info("...[running]");
        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String globaluniqueid = gdRequest.getParameter("globaluniqueid");

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("name").toLowerCase();
        String rolemodelname = gdRequest.getParameter("rolemodelname").toLowerCase();
        String runtime = gdRequest.getParameter("runtime");

        XML xmlTaskcount = DataHelper.filterTasksForPersonCount(gdRequest.log, approverglobaluniqueid, globaluniqueid);
        if(xmlTaskcount != null) {

            XML xmlTaskcountFilter = DataHelper.filterTasksForPersonCount(gdRequest.log, approverglobaluniqueid, globaluniqueid, name, rolemodelname, runtime);
            XML xmlTaskcountDetails = DataHelper.filterTasksForPerson(gdRequest.log, approverglobaluniqueid, globaluniqueid, name, rolemodelname, runtime);
            xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
            xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());

            // add additional data needed for this certification page
            String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
            xmlTaskcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
            gdResponse.appendXML(xmlTaskcountDetails);

        }
    }


    /**
     * Methode um offene Role Tasks für Person zu bestimmen
     */
    public void getOpenRoleTasksByPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        // selected is split at commas into the ids passed to DataHelper. A missing selected throws
        // NullPointerException. The session person's id is appended to the result.
        gdRequest.log.info("...getOpenRoleTasksByPerson...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String selected = gdRequest.getParameter("selected");
        gdRequest.log.info("selected: "+selected);

        XML xml = DataHelper.getOpenRoleTasksByPerson(approverglobaluniqueid, selected.split(","));

        // add additional data needed for this certification page
        String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
        xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
        gdResponse.appendXML(xml);

    }


    /**
     * Methode um Rollen-Anfragen für Person zu filtern
     */
    public void filterRoleRequestsByPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        // The object id comes from the objectid parameter. name and description must be present.
        // DataHelper receives the object id first and the approver id last.
        gdRequest.log.info("...filterRoleRequestsByPerson...[running]");
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String globaluniqueid = gdRequest.getParameter("objectid");

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("name").toLowerCase();
        String description = gdRequest.getParameter("description").toLowerCase();
        String runtime = gdRequest.getParameter("runtime");

        gdRequest.log.info("globaluniqueid: " + globaluniqueid);
        gdRequest.log.info("name: " + name);
        gdRequest.log.info("description: " + description);
        gdRequest.log.info("runtime: " + runtime);

        XML xmlRequestcount = DataHelper.filterRoleRequestsByPersonCount(globaluniqueid, approverglobaluniqueid);
        if (xmlRequestcount != null) {

            XML xmlRequestcountFilter = DataHelper.filterRoleRequestsByPersonCount(globaluniqueid, name, description, runtime, approverglobaluniqueid);
            XML xmlRequestcountDetails = DataHelper.filterRoleRequestsByPerson(globaluniqueid, name, description, runtime, approverglobaluniqueid);
            xmlRequestcountDetails.appendXML(xmlRequestcount.getFirstChild());
            xmlRequestcountDetails.appendXML(xmlRequestcountFilter.getFirstChild());

            // add additional data needed for this certification page
            String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
            xmlRequestcountDetails.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
            gdResponse.appendXML(xmlRequestcountDetails);

        }
    }


    /**
     * Methode um die Details des nächsten Role Tasks für Person zu bestimmen
     */
    public void getNextRoleTasksForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
        // currentstep is 1-based: with allobjectids a,b,c and currentstep 2, the index is 1 and b
        // is loaded. A step of 0 or one beyond the list throws ArrayIndexOutOfBoundsException, and
        // a non-numeric step throws NumberFormatException. The id list and the chosen id are
        // echoed for the next step.
        gdRequest.log.info("...getNextCertificationTasksForObject...[running]");

        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        String approverglobaluniqueid = dacsession.personglobaluniqueid();
        String allobjectidsString = gdRequest.getParameter("allobjectids");
        String[] allobjectids = allobjectidsString.split(",");
        String currentstep = gdRequest.getParameter("currentstep");
        gdRequest.log.info("allobjectidsString: " + allobjectidsString);
        gdRequest.log.info("currentstep: " + currentstep);

        // Get new objectid (rolemodel)
        int index = Integer.valueOf(currentstep) - 1;
        String currentobjectid = allobjectids[index];
        gdRequest.log.info("currentobjectid: " + currentobjectid);

        // Get details for new selected objectid
        XML xml = DataHelper.getRoleRequestDetailsByPerson(approverglobaluniqueid, currentobjectid);

        // add additional data needed for this certification page
        String currentuserglobaluniqueid = dacsession.personglobaluniqueid();
        xml.appendNode("currentuserglobaluniqueid", currentuserglobaluniqueid);
        xml.appendNode("allobjectids", allobjectidsString);
        xml.appendNode("currentobjectid", currentobjectid);
        gdResponse.appendXML(xml);

    }


    /**
     * Methode um Anfragen gesammelt zu freizugeben
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     */
    public void markMultiRequestApproved(GadgetRequest gdRequest, GadgetSession gdSession,
                                         GadgetResponse gdResponse){

        // Approves the role requests listed in selectedrr in one call and records the initiator
        // resolved from the session. No rule-checked parameter is read, so no validation gate
        // runs.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        // The initiator strings stay empty only when the session has neither a person id nor an
        // account id.
        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }
        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            actioninitiatorname = "";
        }

        //ids aus der Oberfläche
        String selectedrr = gdRequest.getParameter("selectedrr");

        gdRequest.log.info("approverid: "+actioninitiatoruniqueid);
        gdRequest.log.info("selectedrr: "+selectedrr);

        // für jede id in selectedrr nun der Reihe nach approven
        boolean success = DataHelper.markMultiRequestApproved(gdRequest.log, selectedrr.split(","), actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        if (success) {
            // Abschlussmeldung
            gdResponse.setSuccess("SUCCESS_ROLEREQUEST_MARK_APPROVED");
        } else {
            gdResponse.setError("ERROR_ROLEREQUEST_MARK_APPROVED");
        }
    }


    /**
     * Methode um alle offenen Tasks fuer Approver-Dashboard zu ermitteln
     */
    public void filterApproverTasksForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

        // Dashboard list. Paging is fixed at page 0 with 10 rows whatever the request says, and
        // showall reaches only the row query. ftName must be present.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

        String approverglobaluniqueid = dacsession.personglobaluniqueid();

        // Filter-Parameter ermitteln
        String name = gdRequest.getParameter("ftName").toLowerCase();
        String runtime = gdRequest.getParameter("ftRuntime");
        String showall = gdRequest.getParameter("showall");

        // Sort-Parameter ermitteln
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        // Pagination-Parameter ermitteln
        int pagesize = 10;
        int page = 0;

        gdRequest.log.info("name: " + name);
        gdRequest.log.info("runtime: " + runtime);

        XML xmlTaskcount = DataHelper.filterApproverTasksCount(gdRequest.log, approverglobaluniqueid);
        if(xmlTaskcount != null) {

            XML xmlTaskcountFilter = DataHelper.filterApproverTasksCount(gdRequest.log, approverglobaluniqueid, name, runtime);
            XML xmlTaskcountDetails = DataHelper.filterApproverTasks(gdRequest.log, approverglobaluniqueid, name, runtime, sortfield, sortdirection, pagesize, page, showall);
            xmlTaskcountDetails.appendXML(xmlTaskcount.getFirstChild());
            xmlTaskcountDetails.appendXML(xmlTaskcountFilter.getFirstChild());
            gdRequest.log.info("xmlTaskcountDetails: " + xmlTaskcountDetails);
            gdResponse.appendXML(xmlTaskcountDetails);

        }
    }




    /**
     * Speichern der Rollen-Zuweisungen für eine Person
     * @param gdRequest GadgetRequest
     * @param gdSession GadgetSession
     * @param gdResponse GadgetResponse
     *
     * @throws Exception Fehlerwerte
     */
    public void modifyPersonRoleAssignments(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {

        // Applies requestedroleassignments to the person personglobaluniqueid and records the
        // initiator. Validation runs before the helper writes. The helper's boolean picks
        // SUCCESS_ROLEPERSON_SAVE or ERROR_ROLEPERSON_SAVE.
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);
        gdRequest.log.info("modifyPersonRoleAssignments()...[running].");

        //Vorbereiten der Parameter
        String personglobaluniqueid = gdRequest.getParameter("personglobaluniqueid", "NONE");
        String requestedroleassignments = gdRequest.getParameter("requestedroleassignments", "NONE");

        gdRequest.log.info("modifyPersonRoleAssignments()...globaluniqueid:"+ personglobaluniqueid);
        gdRequest.log.info("modifyPersonRoleAssignments()...requestedroleassignments:" + requestedroleassignments);

        String actioninitiatoruniqueid = "";
        String actioninitiatorname = "";
        String actioninitiatoruniqueidpropertyname = "";
        String actioninitiatorobjecttype = "";

        // Herausfinden ob Account oder Person
        // Wenn personglobaluniqueid NICHT leer ist, dann Aktionsinitiator Person (Priorität!)
        if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.personglobaluniqueid();
            actioninitiatorname = dacsession.personfullname();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Person";
        } else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
            actioninitiatoruniqueid = dacsession.userglobaluniqueid();
            actioninitiatorname = dacsession.username();
            actioninitiatoruniqueidpropertyname = "globaluniqueid";
            actioninitiatorobjecttype = "Account";
        } else {
            actioninitiatorname = "";
        }

        // Auf leere Wert korrigieren
        if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
            // A separator-only name is cleared before the assignment change is recorded.
            actioninitiatorname = "";
        }

        gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
        gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);


        // Validation durchführen
        checkValidationWithException(gdRequest);

        boolean success = dacaction.getAccountsRoleDataHelper().modifyPersonRoleAssignments(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, personglobaluniqueid, requestedroleassignments);

        if (success) {
            gdResponse.setSuccess("SUCCESS_ROLEPERSON_SAVE");
        } else {
            gdResponse.setError("ERROR_ROLEPERSON_SAVE");
        }
    }

}
