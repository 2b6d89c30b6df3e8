package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.util.ArrayList;
import java.util.List;

public class command implements GadgetPage {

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

}
