package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Roles;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.HashMap;

public class Command implements GadgetPage{
	
	// --------- ROLES, SUBROLES, RESPONSIBLES, PERSONS --------------------------------------------
	
	public void filterRolesByPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
	    DACActionAccounts dacaction = new DACActionAccounts(dacsession);
	    gdRequest.log.info("...[running]");
	    String addedRoles = gdRequest.getParameter("addedRequirementroles");
	    gdRequest.log.info("filterRolesByPerson()...addedRoles:"+addedRoles);
	    XML xmlRoles = new XML("roles");
	    String processinstanceid = gdRequest.getParameter("processinstanceid");
	   	String personglobaluniqueid = gdRequest.getParameter("personglobaluniqueid");
	    String name = gdRequest.getParameter("name").toLowerCase();
		if(personglobaluniqueid!=null&&!personglobaluniqueid.equalsIgnoreCase(""))
		{
			gdRequest.log.info("filterRolesByPerson()...personglobaluniqueid:"+personglobaluniqueid);
			xmlRoles = dacaction.getAccountsRoleDataHelper().filterRolesByPerson(personglobaluniqueid, addedRoles, name);
			XML xmlRolecount = dacaction.getAccountsRoleDataHelper().filterRolesByPersonCount(personglobaluniqueid, addedRoles);
			XML xmlRolecountFilter = dacaction.getAccountsRoleDataHelper().filterRolesByPersonCount(personglobaluniqueid, addedRoles, name);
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
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String orgunit = gdRequest.getParameter("orgunit");
		String showall = gdRequest.getParameter("showall");
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String type = gdRequest.getParameter("type");
		type = "other";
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
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		String processinstanceid = gdRequest.getParameter("processinstanceid");
		String personglobaluniqueid = gdRequest.getParameter("personglobaluniqueid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		String rolefolder = gdRequest.getParameter("rolefolder");
		if(rolefolder!=null&&!rolefolder.equals(""))rolefolder = rolefolder.toLowerCase();
		String addedRoles = gdRequest.getParameter("addedRequirementroles");
		String existingRoles = gdRequest.getParameter("existingRequirementroles");
		gdRequest.log.info("filterRemainingRolesForPerson()...personglobaluniqueid:"+personglobaluniqueid);
		gdRequest.log.info("filterRemainingRolesForPerson()...processinstanceid:"+processinstanceid);
		gdRequest.log.info("filterRemainingRolesForPerson()...name:"+namelow);
		gdRequest.log.info("filterRemainingRolesForPerson()...showall:"+showall);
		gdRequest.log.info("filterRemainingRolesForPerson()...addedRoles:"+addedRoles);
		gdRequest.log.info("filterRemainingRolesForPerson()...existingRoles:"+existingRoles);
		String currentperson_globaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.info("filterRemainingRolesForPerson()...currentperson_globaluniqueid:"+currentperson_globaluniqueid);
		XML xmlfilterRemaining = null;
		if(personglobaluniqueid!=null&&!personglobaluniqueid.equalsIgnoreCase(""))
		{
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
				HashMap<String,String> personmap = gdRequest.getParametersWithPrefix("person_");
				gdRequest.log.info("filterRemainingRolesForPerson()...personmap:"+personmap);
				xmlfilterRemaining = DataHelper.filterRemainingRolesForPersonData(gdSession, gdRequest, dacsession, gdRequest.log, namelow, addedRoles, existingRoles, showall, personmap, currentpersonmap,rolefolder);
			}catch (GraphException e) {e.printStackTrace();}
		}
		gdResponse.appendXML(xmlfilterRemaining);
	}
	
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
}
