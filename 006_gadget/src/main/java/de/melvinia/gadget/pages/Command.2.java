package de.melvinia.gadget.pages;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Command implements GadgetPage {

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
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRReqIncRoles(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, roles, add_incompatible_roles_requirementhandling);
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLEROLE_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLEROLE_SAVE");
		}
	}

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
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRoleTimeConfigFrom(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, add_effective_from_requirementmode, add_effective_from_mode, add_effective_from_date, add_effective_from_offset, add_effective_from_minoffset, add_effective_from_maxoffset);
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLETIME_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLETIME_SAVE");
		}
	}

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
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRoleTimeConfigUntil(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, add_effective_until_requirementmode, add_effective_until_mode, add_effective_until_date, add_effective_until_offset, add_effective_until_minoffset, add_effective_until_maxoffset);
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLETIME_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLETIME_SAVE");
		}
	}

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
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname									= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
		boolean success = DataHelper.saveRoleApprovalConfig(gdRequest.log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, globaluniqueid, add_approval_firstapprover, add_approval_firstapproverglobaluniqueid, add_approval_secondapprover, add_approval_secondapproverglobaluniqueid, add_approval_mode);
		if(success){
			gdResponse.setSuccess("SUCCESS_ROLEAPROVAL_SAVE");
		} else {
			gdResponse.setError("ERROR_ROLEAPROVAL_SAVE");
		}
	}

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
		gdRequest.log.info("saveRoleOrderConditions()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_whitelist_rule_self_name:" + request_add_whitelist_rule_self_name);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_blacklist_rule_self_name:" + request_add_blacklist_rule_self_name);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_whitelist_rule_other_name:" + request_add_whitelist_rule_other_name);
		gdRequest.log.info("saveRoleOrderConditions()...request_add_blacklist_rule_other_name:" + request_add_blacklist_rule_other_name);
		String actioninitiatoruniqueid					= "";
		String actioninitiatorname						= "";
		String actioninitiatoruniqueidpropertyname		= "";
		String actioninitiatorobjecttype				= "";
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
		if ((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))) {
			actioninitiatorname								= "";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		this.checkValidationWithException(gdRequest);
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

		gdRequest.log.info("...[running]");
		String globaluniqueid							= gdRequest.getParameter("globaluniqueid");
		String name										= gdRequest.getParameter("name");
		String showall									= gdRequest.getParameter("showall");
		gdRequest.log.info("filterRolesForFolder()...globaluniqueid:" + globaluniqueid);
		gdRequest.log.info("filterRolesForFolder()...name:" + name);
		gdRequest.log.info("filterRolesForFolder()...showall:" + showall);
		XML xmlRolecount							= DataHelper.filterRolesForFolderCount(gdRequest.log, globaluniqueid);

		if (xmlRolecount != null) {
			XML xmlRolecountFilter					= DataHelper.filterRolesForFolderCount(gdRequest.log, globaluniqueid, name.toLowerCase());
			XML xmlRoleDetails						= DataHelper.filterRolesForFolder(gdRequest.log, globaluniqueid, name.toLowerCase(), showall);
			xmlRoleDetails.appendXML(xmlRolecount.getFirstChild());
			xmlRoleDetails.appendXML(xmlRolecountFilter.getFirstChild());
			gdResponse.appendXML(xmlRoleDetails);
		}
	}		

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
}
