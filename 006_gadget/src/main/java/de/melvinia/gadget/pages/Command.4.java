package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleException;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Command implements GadgetPage {

	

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
	
	public void getOpenRequirementsForRR(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");

			String rolerequestid = gdRequest.getParameter("rolerequestid");
			gdRequest.log.info("getOpenRequirementsForRR()...rolerequestid:" + rolerequestid);
			XML xmlPersoncountDetails = DataHelper.getOpenRequirementsForRR(gdRequest.log, rolerequestid );
			gdResponse.appendXML(xmlPersoncountDetails);
	}
	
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
	
	public void previewRuleResponse(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {

			gdRequest.log.info("...[running]");
			String encodedcondition = gdRequest.getParameter("encodedcondition");
			gdRequest.log.info("previewRuleResponse()...encodedcondition:"+encodedcondition);
			if(encodedcondition !=null && !encodedcondition.equals("")) {
				byte[] decodedpasswordBytes = Base64.getDecoder().decode(encodedcondition);
				String decodedcondition = new String(decodedpasswordBytes, StandardCharsets.UTF_8);
				gdRequest.log.info("previewRuleResponse()...decodedcondition:"+decodedcondition);
				
				XML preview = testRuleXML(gdRequest,gdSession,decodedcondition);
				gdRequest.log.info("previewRuleResponse()...preview:"+preview);
				gdResponse.appendXML(preview);
			}
	}
	
	public XML testRuleXML (GadgetRequest gdRequest,
	  		GadgetSession gdSession, String rule) {
		
		gdRequest.log.info("testRuleXML()...running");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		
		try {
			RuleEngine engine = new RuleEngine(rule);
			String cypherfilter = engine.getCypherStatementFilter("person");
			gdRequest.log.info("testRuleXML()...cypherfilter:" + cypherfilter);
			
			String statement ="MATCH(person:Person)";
		    statement += "\r\n";
		    statement += "WHERE "+ cypherfilter;
		    statement += "\r\n";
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
			XML persons = dacaction.dacsession().dacconnection().dacsystemdb().db().getXML(statement, "persons","person");
	    	gdRequest.log.info("testRuleXML()...persons:" + persons);
	    	String count = Integer.toString(persons.count());
	    	persons.appendNode("personcount", count);
	    return persons;
		} catch (RuleException | GraphException e) {
			e.printStackTrace();
		}
		return null;
	}
	public void testRule(GadgetRequest gdRequest,
	  		GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		
		gdRequest.log.info("...testRule...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionAccounts dacaction = new DACActionAccounts(dacsession);
		String filtertype = gdRequest.getParameter("filtertype");
		String filter = gdRequest.getParameter("filter");
		byte[] decodedpasswordBytes = Base64.getDecoder().decode(filter);
		filter = new String(decodedpasswordBytes, StandardCharsets.UTF_8);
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
			gdResponse.appendXML(xmlfilterRemaining);
			
			
			XML xmlPermissioncount = de.melvinia.gadget.DataHelper.filterRemainingPermissionsCount(gdRequest.log, addedPermissions, existingPermissions);
			if (xmlPermissioncount != null) {
				XML xmlPermissioncountFilter = de.melvinia.gadget.DataHelper.filterRemainingPermissionsCount(gdRequest.log, name, addedPermissions, existingPermissions, application);
				XML xmlPermissioncountDetails = DataHelper.filterRemainingPermissions(gdRequest.log, name, addedPermissions, existingPermissions, showall, application);
				xmlPermissioncountDetails.appendXML(xmlPermissioncount.getFirstChild());
				xmlPermissioncountDetails.appendXML(xmlPermissioncountFilter.getFirstChild());
				gdResponse.appendXML(xmlPermissioncountDetails);
			}
	}
	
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
	
	public void getCompanies(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getCompanies()...[running].");
		gdResponse.appendXML(DataHelper.getCompanies(gdRequest.log));
	}
	
	public void getSystems(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getSystems()...[running].");
		String showhidden=(String)gdSession.getParameterFromSession("showhidden");
		if (showhidden==null) showhidden="false";
		gdResponse.appendXML(DataHelper.getSystems(gdRequest.log,showhidden));
	}
	
	public void getSystemsForRolesFilter(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getSystemsForRolesFilter()...[running].");
		String showhidden=(String)gdSession.getParameterFromSession("showhidden");
		if (showhidden==null) showhidden="false";
		gdResponse.appendXML(DataHelper.getSystemsForRolesFilter(gdRequest.log,showhidden));
	}
	
	public void getRoleModels(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleModels()...[running].");
		gdResponse.appendXML(DataHelper.getRoleModels(gdRequest.log));
	}
	
	
	public void getRoleFoldersForRoleModel(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleModels()...[running].");
		String systemid = gdRequest.getParameter("systemid");
		gdResponse.appendXML(DataHelper.getRoleFoldersForRoleModel(gdRequest.log,systemid));
		
		gdResponse.appendXML(DataHelper.getRolesWithoutRelation(gdRequest.log,systemid));
	}
	
	public void getPersonPermissionRelationDetails(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getPersonPermissionRelationDetails()...[running].");
		String globaluniqueidperson = gdRequest.getParameter("globaluniqueidperson");
		String globaluniqueidpermission = gdRequest.getParameter("globaluniqueidpermission");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		gdResponse.appendXML(DataHelper.getPersonPermissionRelationDetails(gdRequest.log, rolemodelid, globaluniqueidperson, globaluniqueidpermission));
	}
	
	public void getPermissionDetailsForRoleSlider(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getPermissionDetailsForRoleSlider()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		gdResponse.appendXML(DataHelper.getPermissionDetailsForRoleSlider(gdRequest.log,rolemodelid,globaluniqueid));
	}
	
	public void getRolefolder(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRolefolder()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRoleFolder(gdRequest.log,globaluniqueid));
	}
	
	public void getRole(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRole()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRole(gdRequest.log,globaluniqueid));
	}
	
	public void getRoleAprovalConfig(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleAprovalConfig()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRoleAprovalConfig(gdRequest.log, globaluniqueid));
	}
	
	public void getRoleTimeConfig(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) 
	{
		gdRequest.log.info("getRoleTimeConfig()...[running].");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		gdResponse.appendXML(DataHelper.getRoleTimeConfig(gdRequest.log, globaluniqueid));
	}
}
