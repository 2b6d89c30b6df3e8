/*
 * Serves the asynchronous commands of a provisioning web page. Each public handler receives
 * request, session and response, reads request parameters, calls a provisioning data helper or
 * runs Cypher against the system graph database, and writes XML or a success or error code into
 * the response. Most handlers read the user's DACSession from the session attribute "dacsession",
 * while database work mostly goes through the static Provisioning.dacconnection. Many read
 * handlers end with applyStyleType, which can switch the response to a custom form handler after
 * the data has been appended. Listing selectable requests first queries processes and then removes
 * rows that fail the authorization check or the whitelist and blacklist rules evaluated by the
 * rule engine.
 */
package de.melvinia.gadget.pages;

import de.melvinia.gadget.Authorization;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSecurity;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Provisioning;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACActionProvisioning;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningConfigurationDataHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningRequestDataHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningTaskDataHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.definitions.ProvisioningObjectType;
import de.melvinia.plugin.daccord.extensions.provisioning.definitions.ProvisioningType;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.rules.RuleEngine;
import de.melvinia.plugin.rules.RuleEvaluableString;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no fields. Everything a handler uses comes from its three arguments, the "dacsession"
 * session attribute or the static Provisioning.dacconnection, so separate calls share no state
 * through this object.
 */
public class Command implements GadgetPage{
	
	//es muss fŸr jedes asynchrone HTTP-Go Command eine Methode vorhanden sein, die es bearbeitet
	//dabei mŸssen immer die 3 Parameter gefŸllt und mitgegeben werden
	/**
	 * 
	 * @param gdRequest	enthŠlt alle relevanten Informationen, die f¸r die Seite verarbeitet werden sollen
	 * @param gdSession	enthŠlt alle relevanten Informationen des Benutzers
	 * @param gdResponse enthŠlt alle relevanten Informationen, die an den Browser zur¸ckgegeben werden sollen
	 */
	public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse){
		
	}
	
	/**
	 * Only delegates to defaultmethod, whose body is empty, so the response leaves this call as it
	 * came in.
	 */
	public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		defaultmethod(gdRequest, gdSession, gdResponse);
	}
	
	/**
	 * Changes how the response is presented, not its data: it only sets type and classname, so XML
	 * that callers appended before it stays as it is. Example: styletype=ProvisioningTask matches
	 * ignoring case and selects the custom PROVISIONINGFORM response handler, while styletype=list
	 * or a missing parameter changes nothing.
	 */
	private void applyStyleType(GadgetRequest gdRequest, GadgetResponse gdResponse) {
		String styletype = gdRequest.getParameter("styletype");
		
		// A missing or empty styletype returns at once and keeps whatever type the response
		// already had.
		if (styletype == null || styletype.isEmpty()) return;
		
		if ("provisioningtask".equalsIgnoreCase(styletype)) {
			// The handler is named by a fully qualified class name string, so renaming that class
			// means changing this literal; the compiler does not check it.
			gdResponse.setType("custom");
			gdResponse.setClassname("de.melvinia.gadget.responsehandler.PROVISIONINGFORMResponsehandler");
		}
		
		return;
	}

	/**
	 * Returns the integration packages in the session's language. On the exception path the
	 * response is only marked as an error and the failure logged, and applyStyleType still runs
	 * afterwards, so a styled request gets its custom handler even when the call failed.
	 */
	public void getIntegrationpackages(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		// The cast assumes that the session attribute "dacsession" holds a DACSession; an object
		// of another type ends the call with a ClassCastException.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		gdRequest.log.info("...[running]");
		try {
			gdResponse.appendXML(DACIntegrationpackage.getIntegrationpackages(dacsession, gdSession.getLanguage()));
		} catch (DACSessionException e) {
			gdRequest.log.error("...[ERROR]: ",e);
			gdResponse.setError();
		}
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Searches persons by full name through a DACAction bound to the session. A DACException is
	 * only printed to standard error, which leaves the response with neither data nor an error
	 * flag, and no style type is applied in this handler.
	 */
	public void searchForPerson(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
		
		// The name parameter is required: when it is absent, toLowerCase on null throws a
		// NullPointerException before any search runs.
		String name = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		gdRequest.log.info("...name:" + name);
		
		try {
			// The name is already lowercased here, while showall is forwarded as the raw
			// parameter, possibly null, and is interpreted by findPersonsWithFullName.
			XML xmlsearchForPerson = dacaction.getPersonhelper().findPersonsWithFullName(name, showall);
			gdResponse.appendXML(xmlsearchForPerson);
			gdRequest.log.info("...xmlsearchForPerson:" + xmlsearchForPerson);
		} catch (DACException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Follows the same steps as searchForPerson but searches applications through the provisioning
	 * action's application helper. No exception is caught here, no style type is applied, and name
	 * is required in the same way.
	 */
	public void searchForApplication(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionProvisioning dacaction = new DACActionProvisioning(dacsession);
		
		gdRequest.log.info("...[running]");
		
		String name = gdRequest.getParameter("name").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		gdRequest.log.info("...name:" + name);
		
		XML xmlsearchForPerson = dacaction.getProvisioningApplicationDataHelper().searchForApplication(name, showall);
		gdResponse.appendXML(xmlsearchForPerson);
		gdRequest.log.info("...xmlsearchForPerson:" + xmlsearchForPerson);
	}
	
	/**
	 * Loads applications only when type equals "all", ignoring case. For any other value,
	 * including a missing type, null is passed to appendXML and the response is still marked as
	 * success.
	 */
	public void getApplicationsForProvisioning(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.debug("getApplicationsForProvisioning()...[running]");
		
		String type = gdRequest.getParameter("type");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionProvisioning dacaction = new DACActionProvisioning(dacsession);
		
		XML xmlApplications = null;
		
		// type is null-checked first, so a missing parameter falls through to the null result
		// instead of throwing.
		if(type!=null && type.equalsIgnoreCase("all")){
			xmlApplications	 = dacaction.getProvisioningApplicationDataHelper().getAllApplicationsForProvisioning();
		}
		
		gdResponse.appendXML(xmlApplications);
		gdResponse.setSuccess();
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Unlike getApplicationsForProvisioning, this handler has no type switch: it reads every
	 * application, reports success without inspecting the result, and then applies the style type.
	 */
	public void getAllApplications(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.debug("getAllApplications()...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionProvisioning dacaction = new DACActionProvisioning(dacsession);
		
		XML xmlApplications	 = dacaction.getProvisioningApplicationDataHelper().getAllApplications();
		
		gdResponse.appendXML(xmlApplications);
		gdResponse.setSuccess();
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Creates a requested security object task for the application given by systemid, using every
	 * request parameter with the "pr-" prefix as a node property. A non-empty id from the private
	 * overload means the node was written. The id is then sent back as
	 * <responseids><responseuniqueid>id</responseuniqueid></responseids> together with the success
	 * code.
	 */
	public void createSecurityObjectProvisioningRequest(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.debug("createSecurityObjectProvisioningRequest()...[running]");
		
		String systemid = gdRequest.getParameter("systemid");
		
		HashMap<String, String> hmParameters = gdRequest.getParametersWithPrefix("pr-");
		
		String responseuniqueid = createSecurityObjectProvisioningRequest(systemid, hmParameters);
		
		// The private overload returns "" when the graph call throws, so an empty id is what turns
		// a database failure into ERROR_CREATING_REQUEST here.
		if(responseuniqueid!=null && !responseuniqueid.isEmpty()){
			gdResponse.setSuccess("SUCCESS_CREATING_REQUEST");
			
			XML responseXml = new XML("responseids");
			responseXml.appendNode("responseuniqueid", responseuniqueid);
			
			gdResponse.appendXML(responseXml);
		}else{
			gdResponse.setError("ERROR_CREATING_REQUEST");
		}
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Builds and runs one Cypher statement: MATCH the Application whose systemid equals the
	 * parameter, CREATE a RequestedSecurityObjectTask node owned by it, SET the prefixed
	 * parameters and the fixed fields, and RETURN the new node's id. When no Application matches,
	 * the MATCH yields no row and nothing is created.
	 */
	private String createSecurityObjectProvisioningRequest(String systemid, HashMap<String, String> hmParameters) {
		// The id is generated here and written into the statement, so it is known before the
		// database call. The value this method returns is the one read back from the RETURN
		// column.
		String uniqueid = UUID.randomUUID().toString();
		// Starts as "", which is what the caller receives if the GraphException branch is taken.
		String responseuniqueid = "";
		
		try {
			// systemid goes through escapeCypherString because it sits inside a single-quoted
			// literal. A null systemid becomes the text null inside the quotes through string
			// concatenation.
			String statement = "MATCH (a:Application {systemid: '" + escapeCypherString(systemid) + "'}) CREATE (node:RequestedSecurityObjectTask)<-[:OWNS_REQUESTEDSECURITYOBJECTTASK]-(a) SET ";
			
			// Each entry adds one assignment with a trailing comma. Example: {description=db
			// access} adds node.`description` = 'db access', and that comma is closed by the fixed
			// assignments appended after the loop, so the SET list stays well formed even when the
			// map is empty.
			for (Map.Entry<String, String> entry : hmParameters.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				
				// Keys are quoted as identifiers and values escaped as literals, so a key or value
				// containing quotes or backticks stays inside its token. HashMap order is
				// arbitrary, which does not matter for independent SET assignments.
				statement += "node." + escapeCypherName(name) + " = '" + escapeCypherString(value) + "',";
			}
			
			// Fixed fields: action is 'add' and status is 'open', and created comes from the
			// database clock as a string via toString(datetime()), not from the Java host's time.
			statement += "node.globaluniqueid = '" + uniqueid + "', node.action = 'add', node.status = 'open', node.created = toString(datetime()) RETURN node.globaluniqueid AS uniqueid;";
			Gadget.log.error("...createSecurityObjectProvisioningRequest...statement:" + statement);
			// getString reads the uniqueid column of the result, which holds the id assigned above
			// to the new node.
			responseuniqueid = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "uniqueid");
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return responseuniqueid;
	}
	
	/**
	 * Follows the same steps as createSecurityObjectProvisioningRequest for account requests, plus
	 * a password check before anything is written. The ERROR_PASSWORD_DOES_NOT_MATCH branch
	 * returns early, so applyStyleType is not applied to that response.
	 */
	public void createAccountProvisioningRequest(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.debug("createAccountProvisioningRequest()...[running]");
		
		String systemid = gdRequest.getParameter("systemid");
		HashMap<String, String> hmParameters = gdRequest.getParametersWithPrefix("pr-");
		
		String password = hmParameters.get("password");
        String repeatpassword = hmParameters.get("repeatpassword");
        
        // The check runs only when a password is present. Example: password=abc with
        // repeatpassword missing compares "abc" with null, which is unequal, so the request is
        // rejected; with no password at all the request goes ahead without any check.
        if(password!=null && !password.equals(repeatpassword)) {
            gdResponse.setError("ERROR_PASSWORD_DOES_NOT_MATCH");
            // Returning here leaves the response with only the error code; no statement is built
            // and nothing reaches the database.
            return;
        }
		
		String responseuniqueid = createAccountProvisioningRequest(systemid, hmParameters);
		
		if(responseuniqueid!=null && !responseuniqueid.isEmpty()){
			gdResponse.setSuccess("SUCCESS_CREATING_REQUEST");
			
			XML responseXml = new XML("responseids");
			responseXml.appendNode("responseuniqueid", responseuniqueid);
			
			gdResponse.appendXML(responseXml);
		}else{
			gdResponse.setError("ERROR_CREATING_REQUEST");
		}
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Builds the account request statement like the security object variant. The differences are
	 * that the new node carries two labels, RequestedAccountTask and ProvisioningRequest, and
	 * hangs off the Application through OWNS_REQUESTEDACCOUNTTASK. The embedded \r\n breaks only
	 * split the statement text into lines.
	 */
	private String createAccountProvisioningRequest(String systemid, HashMap<String, String> hmParameters) {
		String uniqueid = UUID.randomUUID().toString();
		String responseuniqueid = "";
		
		try {
			String statement = "MATCH (a:Application {systemid: '" + escapeCypherString(systemid) + "'}) "
					+ "\r\nCREATE (node:RequestedAccountTask:ProvisioningRequest)<-[:OWNS_REQUESTEDACCOUNTTASK]-(a) "
					+ "\r\nSET ";
			
			for (Map.Entry<String, String> entry : hmParameters.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				
				//repeatpassword darf nicht mit gespeichert werden
				if(name!=null && !name.equalsIgnoreCase("repeatpassword")) {
				    // Entries with a null key are skipped as well. The key comparison ignores
				    // case, so REPEATPASSWORD is dropped too, and every other entry, password
				    // included, becomes a property of the node.
				    statement += "node." + escapeCypherName(name) + " = '" + escapeCypherString(value) + "',";
				}
			}
			
			// As in the security object variant, the trailing comma left by the loop is closed by
			// these fixed assignments.
			statement += "node.globaluniqueid = '" + uniqueid + "', node.action = 'add', node.status = 'open', node.created = toString(datetime()) "
			        + "\r\nRETURN node.globaluniqueid AS uniqueid;";
			
			// the statement carries the password, so only the target system is logged
			Gadget.log.error("... statement for systemid:" + systemid);
			// The returned uniqueid goes back to the public handler, where an empty value maps to
			// ERROR_CREATING_REQUEST.
			responseuniqueid = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "uniqueid");
		} catch (GraphException e1) {
			e1.printStackTrace();
		}
		return responseuniqueid;
	}
	
	/**
	 * Lists provisioning requests without scoping them to a person, unlike
	 * getMyProvisioningRequests, which adds the session's person id. Sort and paging values are
	 * passed on as raw strings, possibly null, and the parameter "size" supplies the page size.
	 */
	public void getProvisioningRequests(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getProvisioningRequests()...[running]");
		
		//relevant parameters
		String sortfield = gdRequest.getParameter("sortfield");
		String sortdirection = gdRequest.getParameter("sortdirection");
		String pagesize = gdRequest.getParameter("size");
		String page = gdRequest.getParameter("page");
		
		String ftApplication = gdRequest.getParameter("ftApplication");
		String ftAction = gdRequest.getParameter("ftAction");
		String ftDescription = gdRequest.getParameter("ftDescription");
		String ftStatus = gdRequest.getParameter("ftStatus");
		String ftAssigneeName = gdRequest.getParameter("ftAssigneeName");
		// ftTopic and ftProvisioningType are converted by the enums' fromString methods; the other
		// filters stay raw strings.
		ProvisioningObjectType ftTopic = ProvisioningObjectType.fromString(gdRequest.getParameter("ftTopic"));
		ProvisioningType ftProvisioningType = ProvisioningType.fromString(gdRequest.getParameter("ftProvisioningType"));
		Integer ftRuntime = null;
		String runtimeString = gdRequest.getParameter("ftRuntime");
		// ftRuntime stays null when the parameter is missing or empty. A non-numeric value such as
		// 3d makes Integer.parseInt throw NumberFormatException, which propagates out of the
		// handler.
		if(runtimeString!=null && !runtimeString.equalsIgnoreCase("")){
			ftRuntime = Integer.parseInt(runtimeString);
		}
		
		// Arguments are positional and mostly Strings, so their order must match the helper's
		// parameter list exactly: ftApplication, ftTopic, ftAction, ftDescription,
		// ftProvisioningType, ftStatus, ftAssigneeName, ftRuntime, then sort and paging. Swapping
		// two String filters still compiles but filters on the wrong field.
		XML xml = DACProvisioningRequestDataHelper.getProvisioningRequests(Provisioning.dacconnection, 
				ftApplication, ftTopic, ftAction, ftDescription, ftProvisioningType, ftStatus, ftAssigneeName, ftRuntime,
				sortfield, sortdirection, pagesize, page);
		gdResponse.appendXML(xml);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Takes the same filters as getProvisioningRequests, plus the personglobaluniqueid from the
	 * session as the owner scope. That id is passed on as it is, without a null or empty check.
	 */
	public void getMyProvisioningRequests(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getMyProvisioningRequests()...[running]");
		
		//relevant parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// Requires a DACSession in the session; with none stored, calling personglobaluniqueid
		// throws a NullPointerException.
		String personglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.debug("...personglobaluniqueid:" + personglobaluniqueid);
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sortdirection = gdRequest.getParameter("sortdirection");
		String pagesize = gdRequest.getParameter("size");
		String page = gdRequest.getParameter("page");
		
		String ftApplication = gdRequest.getParameter("ftApplication");
		String ftAction = gdRequest.getParameter("ftAction");
		String ftDescription = gdRequest.getParameter("ftDescription");
		String ftStatus = gdRequest.getParameter("ftStatus");
		String ftAssigneeName = gdRequest.getParameter("ftAssigneeName");
		ProvisioningObjectType ftTopic = ProvisioningObjectType.fromString(gdRequest.getParameter("ftTopic"));
		ProvisioningType ftProvisioningType = ProvisioningType.fromString(gdRequest.getParameter("ftProvisioningType"));
		Integer ftRuntime = null;
		// Parsed as in getProvisioningRequests: null when missing or empty, and
		// NumberFormatException when the value is not an integer.
		String runtimeString = gdRequest.getParameter("ftRuntime");
		if(runtimeString!=null && !runtimeString.equalsIgnoreCase("")){
			ftRuntime = Integer.parseInt(runtimeString);
		}
		
		//actual servicecall
		XML xml = DACProvisioningRequestDataHelper.getMyProvisioningRequests(Provisioning.dacconnection, 
				personglobaluniqueid, ftApplication, ftTopic, ftAction, ftDescription, ftProvisioningType, ftStatus, ftAssigneeName, ftRuntime,
				sortfield, sortdirection, pagesize, page);
		// The helper received the person id right after the connection and ahead of ftApplication;
		// the remaining arguments keep the order used by getProvisioningRequests.
		gdResponse.appendXML(xml);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Returns one provisioning request by its globaluniqueid. The isrunning node is appended in
	 * every case, as the text true or false, and the request details follow only when it is
	 * running. For a request that is not running, only the log records it, and no style type is
	 * applied in this handler.
	 */
	public void getProvisioningRequest(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getProvisioningRequest()...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String prglobaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		Boolean isRunning = DACProvisioningRequestDataHelper.isProvisioningRequestRunning(Provisioning.dacconnection, prglobaluniqueid);
		gdResponse.appendNode("isrunning", isRunning.toString());
		if(isRunning){
			XML xml = DACProvisioningRequestDataHelper.getProvisioningRequest(Provisioning.dacconnection, prglobaluniqueid);
			gdResponse.appendXML(xml);
		}else{
			gdRequest.log.error("terminated Provisioning Requests are not supported yet! TODO: History Data getter");
		}
	}
	
	/**
	 * Handles parameters as getMyProvisioningRequests does, but the person-scoped query goes to
	 * the task helper instead of the request helper.
	 */
	public void getMyProvisioningTasks(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getMyProvisioningTasks()...[running]");
		
		//relevant parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String personglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.debug("...personglobaluniqueid:" + personglobaluniqueid);
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sortdirection = gdRequest.getParameter("sortdirection");
		String pagesize = gdRequest.getParameter("size");
		String page = gdRequest.getParameter("page");
		
		String ftApplication = gdRequest.getParameter("ftApplication");
		String ftAction = gdRequest.getParameter("ftAction");
		String ftDescription = gdRequest.getParameter("ftDescription");
		String ftStatus = gdRequest.getParameter("ftStatus");
		String ftAssigneeName = gdRequest.getParameter("ftAssigneeName");
		ProvisioningObjectType ftTopic = ProvisioningObjectType.fromString(gdRequest.getParameter("ftTopic"));
		ProvisioningType ftProvisioningType = ProvisioningType.fromString(gdRequest.getParameter("ftProvisioningType"));
		Integer ftRuntime = null;
		String runtimeString = gdRequest.getParameter("ftRuntime");
		if(runtimeString!=null && !runtimeString.equalsIgnoreCase("")){
			ftRuntime = Integer.parseInt(runtimeString);
		}
		
		//actual servicecall
		XML xml = DACProvisioningTaskDataHelper.getMyProvisioningTasks(Provisioning.dacconnection, 
				personglobaluniqueid, ftApplication, ftTopic, ftAction, ftDescription, ftProvisioningType, ftStatus, ftAssigneeName, ftRuntime,
				sortfield, sortdirection, pagesize, page);
		gdResponse.appendXML(xml);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Task list filtered by account fields: the account's given name, surname and name replace the
	 * topic, description, provisioning type and assignee filters of the other task list.
	 */
	public void getMyProvisioningTasksForAccounts(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getMyProvisioningTasksForAccounts()...[running]");
		
		//relevant parameters
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String personglobaluniqueid = dacsession.personglobaluniqueid();
		gdRequest.log.debug("...personglobaluniqueid:" + personglobaluniqueid);
		
		String sortfield = gdRequest.getParameter("sortfield");
		String sortdirection = gdRequest.getParameter("sortdirection");
		String pagesize = gdRequest.getParameter("size");
		String page = gdRequest.getParameter("page");
		
		String ftApplication = gdRequest.getParameter("ftApplication");
		String ftAction = gdRequest.getParameter("ftAction");
		String ftAccountGivenname = gdRequest.getParameter("ftAccountGivenname");
		String ftAccountSurname = gdRequest.getParameter("ftAccountSurname");
		String ftAccountName = gdRequest.getParameter("ftAccountName");
		String ftStatus = gdRequest.getParameter("ftStatus");
		Integer ftRuntime = null;
		String runtimeString = gdRequest.getParameter("ftRuntime");
		if(runtimeString!=null && !runtimeString.equalsIgnoreCase("")){
			ftRuntime = Integer.parseInt(runtimeString);
		}
		
		//actual servicecall
		XML xml = DACProvisioningTaskDataHelper.getMyProvisioningTasksForAccounts(Provisioning.dacconnection, 
				personglobaluniqueid, ftApplication, ftAction, ftStatus, ftAccountGivenname, ftAccountSurname, ftAccountName, ftRuntime,
				sortfield, sortdirection, pagesize, page);
		// The helper call passed ftStatus before the three account name filters, an order
		// different from the one in which they are read above. All are Strings, so a swap would
		// compile unnoticed.
		gdResponse.appendXML(xml);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Task counterpart of getProvisioningRequest: isrunning is appended in every case, details
	 * only for running tasks, and here the style type is applied at the end.
	 */
	public void getProvisioningTask(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getProvisioningTask()...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String prglobaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		Boolean isRunning = DACProvisioningTaskDataHelper.isProvisioningTaskRunning(Provisioning.dacconnection, prglobaluniqueid);
		gdResponse.appendNode("isrunning", isRunning.toString());
		if(isRunning){
			XML xml = DACProvisioningTaskDataHelper.getProvisioningTask(Provisioning.dacconnection, prglobaluniqueid);
			gdResponse.appendXML(xml);
		}else{
			gdRequest.log.error("terminated Provisioning Tasks are not supported yet! TODO: History Data getter");
		}
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Reads account data for a task lightbox. isrequestedaccount is required: the text true in any
	 * case gives true, any other value gives false, and a missing parameter makes equalsIgnoreCase
	 * throw a NullPointerException. systemid comes before globaluniqueid in the helper call.
	 */
	public void getAccountDataForTaskLightboxByAccount(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getAccountDataForTaskLightboxByAccount()...[running]");
		
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String isrequestedaccountString = gdRequest.getParameter("isrequestedaccount");
		Boolean isrequestedaccount = false;
		if(isrequestedaccountString.equalsIgnoreCase("true")){
			isrequestedaccount = true;
		}
		
		XML xml = DACProvisioningTaskDataHelper.getAccountData(Provisioning.dacconnection, systemid, globaluniqueid, isrequestedaccount);
		gdResponse.appendXML(xml);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Parses parameters as getAccountDataForTaskLightboxByAccount does, but asks the task helper
	 * for the provisioning requests linked to that account.
	 */
	public void getProvisioningRequestsForTaskLightboxByAccount(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getProvisioningRequestsForTaskLightboxByAccount()...[running]");
		
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		String systemid = gdRequest.getParameter("systemid");
		String isrequestedaccountString = gdRequest.getParameter("isrequestedaccount");
		Boolean isrequestedaccount = false;
		if(isrequestedaccountString.equalsIgnoreCase("true")){
			isrequestedaccount = true;
		}
		
		XML xml = DACProvisioningTaskDataHelper.getProvisioningRequestsForAccount(Provisioning.dacconnection, systemid, globaluniqueid, isrequestedaccount);
		gdResponse.appendXML(xml);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Runs the same steps as getProvisioningTask under a second command name: running check,
	 * isrunning node, details for running tasks and style type.
	 */
	public void getLightboxProvisioningTaskData(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getLightboxProvisioningTaskData()...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String prglobaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		Boolean isRunning = DACProvisioningTaskDataHelper.isProvisioningTaskRunning(Provisioning.dacconnection, prglobaluniqueid);
		gdResponse.appendNode("isrunning", isRunning.toString());
		if(isRunning){
			XML xml = DACProvisioningTaskDataHelper.getProvisioningTask(Provisioning.dacconnection, prglobaluniqueid);
			gdResponse.appendXML(xml);
		}else{
			gdRequest.log.error("terminated Provisioning Tasks are not supported yet! TODO: History Data getter");
		}
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Returns all properties of the ProvisioningRequest node whose globaluniqueid matches. A
	 * GraphException is only printed, so the response then carries no data and no error flag, yet
	 * the style type is still applied.
	 */
	public void getProvisioningTaskFormInfos(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("getProvisioningTaskFormInfos()...[running]");
		
		String prglobaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		try {
			XML xmlProvisioningRequest = Provisioning.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("ProvisioningRequest", "globaluniqueid", prglobaluniqueid);
			gdResponse.appendXML(xmlProvisioningRequest);
		} catch (GraphException e) {
			e.printStackTrace();
		}
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Filters provisioning configurations page by page. ftName, ftDescription and ftClass are
	 * lowercased, while application, responsible and provisioning type are passed unchanged.
	 * Example: with no page, size, sortfield or sortdirection the helper gets page 1, page size
	 * 10, sort field name and direction ASC.
	 */
	public void filterAllProvisioningConfigurations(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("filterAllProvisioningConfigurations()...[running]");
		
		///get all Parameters
		String ftName = gdRequest.getParameter("ftName").toLowerCase();
		// Each lowercased filter throws a NullPointerException when its parameter is absent, so
		// the client must send these three, even if they are empty.
		String ftDescription = gdRequest.getParameter("ftDescription").toLowerCase();
		String ftClass = gdRequest.getParameter("ftClass").toLowerCase();
		String ftApplication = gdRequest.getParameter("ftApplication");
		String ftResponsible = gdRequest.getParameter("ftResponsible");
		String ftProvisioningType = gdRequest.getParameter("ftProvisioningType");
		
        String sortfield = gdRequest.getParameter("sortfield");
        String sortdirection = gdRequest.getParameter("sortdirection");
        
        int pagesize = 10;
        int page = 1;
        // page and size are parsed only when present and non-empty. A value such as two throws
        // NumberFormatException out of the handler, and zero or negative numbers are passed on
        // unchanged.
        if(gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")){
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if(gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")){
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        
        // null, empty and name all map to name; any other field name is passed through as given.
        if(sortfield == null || sortfield.equals("name") || sortfield.equals("")){
            sortfield = "name";
        }
        // Only null or empty is replaced; any other text, such as desc, reaches the helper
        // unchanged.
        if(sortdirection == null || sortdirection.equals("")){
            sortdirection = "ASC";
        }
		
		//run service to filter data
		XML xml = DACProvisioningConfigurationDataHelper.filterAllProvisioningConfigurations(Provisioning.dacconnection,
				ftName, ftDescription, ftProvisioningType, ftClass, ftApplication, ftResponsible, sortfield, sortdirection, pagesize, page);
		
		//append filter results to gadgetresponse and return to frontend
		gdResponse.appendXML(xml);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Lists applications for a configuration, filtered by the lowercased name and by addedApps,
	 * which is passed as the raw string the client sent. name is required, and a DACException from
	 * the helper propagates to the caller.
	 */
	public void filterApplicationsForConfiguration(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws DACException{
		gdRequest.log.info("...[running]");
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String addedApps = gdRequest.getParameter("addedApps");
		
		gdRequest.log.info("filterApplicationsForConfiguration()...provisioningconfigurationid:" + provisioningconfigurationid);
		gdRequest.log.info("filterApplicationsForConfiguration()...name:" + namelow);
		gdRequest.log.info("filterApplicationsForConfiguration()...addedApps:" + addedApps);
		
		XML xmlApplicationcountDetails = DACProvisioningConfigurationDataHelper.filterApplicationsForConfiguration(Provisioning.dacconnection, provisioningconfigurationid, namelow, addedApps);
		gdResponse.appendXML(xmlApplicationcountDetails);
	}
	
	/**
	 * Combines three helper calls: a count of remaining applications without the name filter, a
	 * count with it, and the filtered detail list, which honors showall. The detail XML is
	 * returned with both counts attached.
	 */
	public void filterRemainingApplicationsForConfiguration(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws DACException{
		gdRequest.log.info("...[running]");
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String addedApps = gdRequest.getParameter("addedApps");
		String existingApps = gdRequest.getParameter("existingApps");
		String showall = gdRequest.getParameter("showall");
		
		gdRequest.log.info("filterRemainingApplicationsForConfiguration()...provisioningconfigurationid:" + provisioningconfigurationid);
		gdRequest.log.info("filterRemainingApplicationsForConfiguration()...name:" + namelow);
		gdRequest.log.info("filterRemainingApplicationsForConfiguration()...addedApps:" + addedApps);
		gdRequest.log.info("filterRemainingApplicationsForConfiguration()...existingApps:" + existingApps);
		
		
		//get infos correctly from database
		XML xmlApplicationcount = DACProvisioningConfigurationDataHelper.filterRemainingApplicationsForProvisioningConfigurationCount(Provisioning.dacconnection, provisioningconfigurationid, addedApps, existingApps);
		
		// When the unfiltered count is null, the other two queries are skipped and nothing is
		// appended, so the response stays empty.
		if(xmlApplicationcount != null){
			// This overload adds namelow, so it counts only remaining applications that pass the
			// name filter, while the call above counts all of them.
			XML xmlApplicationcountFilter = DACProvisioningConfigurationDataHelper.filterRemainingApplicationsForProvisioningConfigurationCount(Provisioning.dacconnection, provisioningconfigurationid, namelow, addedApps, existingApps);
			XML xmlApplicationcountDetails = DACProvisioningConfigurationDataHelper.filterRemainingApplicationsForProvisioningConfiguration(Provisioning.dacconnection, provisioningconfigurationid, namelow, addedApps, existingApps, showall);
			
			// The total count's first child is appended before the filtered count's first child,
			// so the detail list ends with the total and then the filtered count; a client reading
			// them by position depends on this order.
			xmlApplicationcountDetails.appendXML(xmlApplicationcount.getFirstChild());
			xmlApplicationcountDetails.appendXML(xmlApplicationcountFilter.getFirstChild());
			
			gdResponse.appendXML(xmlApplicationcountDetails);
			
		}
	}
	
	/**
	 * Validates a custom property label and value for a configuration. The helper returns a
	 * message, and any message containing ERROR anywhere becomes an error response carrying that
	 * message; every other message becomes a success carrying it.
	 */
	public void checkCustomPropertyForConfiguration(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws Exception{
		gdRequest.log.info("...checkCustomPropertyForConfiguration...[running]");
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		String label = gdRequest.getParameter("label");
		String value = gdRequest.getParameter("value");
		String currentlabels = gdRequest.getParameter("currentlabels");
		
		gdRequest.log.info("provisioningconfigurationid" +provisioningconfigurationid);
		gdRequest.log.info("label: " +label);
		gdRequest.log.info("value: " +value);
		gdRequest.log.info("currentlabels: " +currentlabels);
		
		String responsemessage = DACProvisioningConfigurationDataHelper.checkCustomPropertyForConfiguration(Provisioning.dacconnection, provisioningconfigurationid, label, value, currentlabels);
		
		if(responsemessage.contains("ERROR")){
			gdResponse.setError(responsemessage);
		}else{
			gdResponse.setSuccess(responsemessage);
		}
	}
	
	/**
	 * Appends the helper's configuration details unchanged; any exception propagates because the
	 * method declares throws Exception.
	 */
	public void getProvisioningConfigurationDetails(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws Exception{
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		
		XML xml = DACProvisioningConfigurationDataHelper.getProvisioningConfigurationDetails(Provisioning.dacconnection, provisioningconfigurationid);
		gdRequest.log.info("xml: " +xml);
		gdResponse.appendXML(xml);
	}
	
	/**
	 * Creates a provisioning configuration. It resolves the initiator from the session, reads the
	 * core fields and the optional custom attributes, and hands them all to the helper, whose
	 * boolean result picks the success or error code.
	 */
	public void addProvisioningConfiguration(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws Exception{
		gdRequest.log.info("...addProvisioningConfiguration...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid="";
		String actioninitiatorname="";
		String actioninitiatoruniqueidpropertyname="";
		String actioninitiatorobjecttype="";
		
		// Initiator resolution, repeated in the following handlers: a non-empty person id makes
		// the initiator a Person named by personfullname; otherwise a non-empty user id makes it
		// an Account named by username; otherwise all four values stay empty.
		if((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Person";
		}else if((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname= dacsession.username();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Account";
		}else{
			actioninitiatorname="";
		}
		// A name consisting only of "," or ", " is cleared, so the helper receives an empty name
		// instead of bare separators.
		if((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))){
			actioninitiatorname="";
		}
		gdRequest.log.info("actioninitiatoruniqueid: " +actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " +actioninitiatorname);
		
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String provisioningtype = gdRequest.getParameter("provisioningtype");
		String classname = gdRequest.getParameter("class");
		String responsible = gdRequest.getParameter("responsible");
		String applications = gdRequest.getParameter("applications");
		
		// addlabels carries no values itself; it only names further request parameters that carry
		// them.
		String addlabels = gdRequest.getParameter("addlabels");
		
		gdRequest.log.info("name: " +name);
		gdRequest.log.info("description: " +description);
		gdRequest.log.info("provisioningtype: " +provisioningtype);
		gdRequest.log.info("class: " +classname);
		gdRequest.log.info("responsible" +responsible);
		gdRequest.log.info("applications" +applications);
		gdRequest.log.info("addlabels: " +addlabels);
		
		Map<String, String> addattributes = new HashMap<>();
		
		// Example: addlabels=costcenter,owner with costcenter=4711 sent and owner absent gives
		// {costcenter=4711}. Labels are not trimmed, so "a, b" looks up a parameter named " b".
		if(addlabels != null && !addlabels.equals("")){
			String[] addlabelstringarr = addlabels.split(",");
			
			for(int i=0; i < addlabelstringarr.length; i++){
				gdRequest.log.info("addlabelstringarr [" + i + "]: " + addlabelstringarr[i]);
				
				String tmpvalue = gdRequest.getParameter(addlabelstringarr[i]);
				gdRequest.log.info("tmpvalue: " +tmpvalue);
				
				// Labels whose parameter is absent are dropped, while an empty string value is
				// kept; a label listed twice just stores the same value again.
				if(tmpvalue != null){
					addattributes.put(addlabelstringarr[i], tmpvalue);
				}
			}
		}
		gdRequest.log.info("addattributes: " +addattributes);
		
		
		boolean success = DACProvisioningConfigurationDataHelper.addProvisioningConfiguration(Provisioning.dacconnection, name, description, provisioningtype, classname, responsible, applications,addattributes, 
                actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		
		if(success){
			gdResponse.setSuccess("SUCCESS_PROVISIONINGCONFIGURATION_ADD");
		}else{
			gdResponse.setError("ERROR_PROVISIONINGCONFIGURATION_ADD");
		}
	}
	
	/**
	 * Saves the general fields of an existing configuration. The type comes from the parameter
	 * "type" here, whereas addProvisioningConfiguration reads "provisioningtype"; the initiator is
	 * resolved the same way as there.
	 */
	public void saveProvisioningConfigurationGeneral(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws Exception{
		gdRequest.log.info("...saveProvisioningConfigurationGeneral...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String type = gdRequest.getParameter("type");
		String classname = gdRequest.getParameter("class");
		String responsible = gdRequest.getParameter("responsible");
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		
		String actioninitiatoruniqueid="";
		String actioninitiatorname="";
		String actioninitiatoruniqueidpropertyname="";
		String actioninitiatorobjecttype="";
		
		if((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Person";
		}else if((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname= dacsession.username();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Account";
		}else{
			actioninitiatorname="";
		}
		if((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))){
			actioninitiatorname="";
		}
		gdRequest.log.info("name: " +name);
		gdRequest.log.info("description: " +description);
		gdRequest.log.info("type: " +type);
		gdRequest.log.info("class: " +classname);
		gdRequest.log.info("responsible: " +responsible);
		gdRequest.log.info("provisioningconfigurationid: " +provisioningconfigurationid);
		gdRequest.log.info("actioninitiatoruniqueid: " +actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " +actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " +actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " +actioninitiatorobjecttype);
		
		
		// provisioningconfigurationid is passed first to identify the configuration; success and
		// failure map to the EDIT codes shared with the other save handlers.
		boolean success = DACProvisioningConfigurationDataHelper.saveProvisioningConfigurationGeneral(Provisioning.dacconnection, provisioningconfigurationid, name, description, type, classname, responsible, 
                actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		
		if(success){
			gdResponse.setSuccess("SUCCESS_PROVISIONINGCONFIGURATION_EDIT");
		}else{
			gdResponse.setError("ERROR_PROVISIONINGCONFIGURATION_EDIT");
		}
	}
	
	/**
	 * Saves the application assignment of a configuration. applications is passed as the raw
	 * string the client sent, together with the resolved initiator.
	 */
	public void saveProvisioningConfigurationApplication(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws Exception{
		gdRequest.log.info("...saveProvisioningConfigurationApplication...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String applications = gdRequest.getParameter("applications");
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		
		String actioninitiatoruniqueid="";
		String actioninitiatorname="";
		String actioninitiatoruniqueidpropertyname="";
		String actioninitiatorobjecttype="";
		
		if((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Person";
		}else if((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname= dacsession.username();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Account";
		}else{
			actioninitiatorname="";
		}
		
		if((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))){
			actioninitiatorname="";
		}
		gdRequest.log.info("applications: " +applications);
		gdRequest.log.info("provisioningconfigurationid: " +provisioningconfigurationid);
		gdRequest.log.info("actioninitiatoruniqueid: " +actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " +actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " +actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " +actioninitiatorobjecttype);
		
		boolean success = DACProvisioningConfigurationDataHelper.saveProvisioningConfigurationApplication(Provisioning.dacconnection, provisioningconfigurationid, applications, 
                actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		
		if(success){
			gdResponse.setSuccess("SUCCESS_PROVISIONINGCONFIGURATION_EDIT");
		}else{
			gdResponse.setError("ERROR_PROVISIONINGCONFIGURATION_EDIT");
		}
	}
	
	/**
	 * Saves custom properties as three change sets built from comma-separated label lists.
	 * addlabels and modifylabels name parameters whose values are read, and deletelabels only
	 * names the properties; all three maps go to the helper in one call.
	 */
	public void saveProvisioningConfigurationProperties(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws Exception{
		gdRequest.log.info("...saveProvisioningConfigurationApplication...[running]");
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		String modifylabels = gdRequest.getParameter("modifylabels");
		String deletelabels = gdRequest.getParameter("deletelabels");
		String addlabels = gdRequest.getParameter("addlabels");
		
		String actioninitiatoruniqueid="";
		String actioninitiatorname="";
		String actioninitiatoruniqueidpropertyname="";
		String actioninitiatorobjecttype="";
		
		if((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Person";
		}else if((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname= dacsession.username();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Account";
		}else{
			actioninitiatorname="";
		}
		if((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))){
			actioninitiatorname="";
		}
		gdRequest.log.info("provisioningconfigurationid" +provisioningconfigurationid);
		gdRequest.log.info("modifylabels: " +modifylabels);
		gdRequest.log.info("addlabels: " +addlabels);
		gdRequest.log.info("deletelabels: " +deletelabels);
		gdRequest.log.info("actioninitiatoruniqueid: " +actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " +actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " +actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " +actioninitiatorobjecttype);
		
		
		Map<String, String> addattributes = new HashMap<>();
		
		// Built as in addProvisioningConfiguration: labels whose parameter is absent are skipped.
		if(addlabels != null && !addlabels.equals("")){
			String[] addlabelstringarr = addlabels.split(",");
			
			for(int i=0; i < addlabelstringarr.length; i++){
				gdRequest.log.info("addlabelstringarr [" + i + "]: " + addlabelstringarr[i]);
				
				String tmpvalue = gdRequest.getParameter(addlabelstringarr[i]);
				gdRequest.log.info("tmpvalue: " +tmpvalue);
				
				if(tmpvalue != null){
					addattributes.put(addlabelstringarr[i], tmpvalue);
				}
			}
		}
		gdRequest.log.info("addattributes: " +addattributes);
		
		
		Map<String, String> deleteattributes = new HashMap<>();
		
		if(deletelabels != null && !deletelabels.equals("")){
			String[] deletelabelstringarr = deletelabels.split(",");
			
			for(int i=0; i < deletelabelstringarr.length; i++){
				gdRequest.log.info("deletelabelstringarr [" + i + "]: " + deletelabelstringarr[i]);
				
				// Deletions read no parameter: every listed label maps to the fixed placeholder
				// tmp, so only the keys differ between entries. Example: deletelabels=a,b gives
				// {a=tmp, b=tmp}.
				deleteattributes.put(deletelabelstringarr[i], "tmp");
			}
		}
		gdRequest.log.info("deleteattributes: " +deleteattributes);
		
		Map<String, String> modifyattributes = new HashMap<>();
		
		// Modifications use the same lookup as additions; a label listed here whose parameter is
		// absent is left out of the change set.
		if(modifylabels != null && !modifylabels.equals("")){
			String[] modifylabelstringarr = modifylabels.split(",");
			
			for(int i=0; i < modifylabelstringarr.length; i++){
				gdRequest.log.info("modifylabelstringarr [" + i + "]: " + modifylabelstringarr[i]);
				
				String tmpvalue = gdRequest.getParameter(modifylabelstringarr[i]);
				gdRequest.log.info("tmpvalue: " +tmpvalue);
				
				if(tmpvalue != null){
					modifyattributes.put(modifylabelstringarr[i], tmpvalue);
				}
			}
		}
		gdRequest.log.info("modifyattributes: " +modifyattributes);
		
		boolean success = DACProvisioningConfigurationDataHelper.saveProvisioningConfigurationProperties(Provisioning.dacconnection, provisioningconfigurationid, addattributes, modifyattributes, deleteattributes, 
                actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		if(success){
			gdResponse.setSuccess("SUCCESS_PROVISIONINGCONFIGURATION_EDIT");
		}else{
			gdResponse.setError("ERROR_PROVISIONINGCONFIGURATION_EDIT");
		}
	}
	
	/**
	 * Deletes the configuration with the given id and reports the helper's boolean as the DELETE
	 * success or error code.
	 */
	public void deleteProvisioningConfiguration(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws Exception{
		gdRequest.log.info("...deleteProvisioningConfiguration...[running]");
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		
		boolean success = DACProvisioningConfigurationDataHelper.deleteProvisioningConfiguration(Provisioning.dacconnection, provisioningconfigurationid);
		
		if(success){
			gdResponse.setSuccess("SUCCESS_PROVISIONINGCONFIGURATION_DELETE");
		}else{
			gdResponse.setError("ERROR_PROVISIONINGCONFIGURATION_DELETE");
		}
	}
	
	/**
	 * Returns the configuration's remaining properties by reading the ProvisioningConfiguration
	 * node with a list of property names handed over as the blacklist. A GraphException is printed
	 * and leaves the response without data.
	 */
	public void getAdditionalProvisioningConfigurationProperties(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse) throws DACException{
		gdRequest.log.info("...[running]");
		
		String provisioningconfigurationid = gdRequest.getParameter("provisioningconfigurationid");
		
		gdRequest.log.info("getAdditionalProvisioningConfigurationProperties()...provisioningconfigurationid:" + provisioningconfigurationid);
		
		try {
			// The list covers the core fields, including namelow next to name, and the four action
			// initiator fields that the save handlers write.
			List<String> blacklist = new ArrayList<String>();
			blacklist.add("provisioningconfigurationid");
			blacklist.add("name");
			blacklist.add("namelow");
			blacklist.add("description");
			blacklist.add("class");
			blacklist.add("type");
			blacklist.add("actioninitiatoruniqueidpropertyname");
			blacklist.add("actioninitiatorobjecttype");
			blacklist.add("actioninitiatoruniqueid");
			blacklist.add("actioninitiatorname");
			
			XML xmlProvisioningConfigurationDetails = Provisioning.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("ProvisioningConfiguration", "provisioningconfigurationid", provisioningconfigurationid, blacklist);
			
			gdResponse.appendXML(xmlProvisioningConfigurationDetails);
			gdRequest.log.debug("getAdditionalProvisioningConfigurationProperties()...xmlProvisioningConfigurationDetails:" + xmlProvisioningConfigurationDetails);
		} catch (GraphException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Completes several manual provisioning tasks at once. The initiator comes from the session as
	 * in the configuration handlers, while the target object is given by three request parameters.
	 */
	public void completeMultipleManualProvisioningTasks(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid="";
		String actioninitiatorname="";
		String actioninitiatoruniqueidpropertyname="";
		String actioninitiatorobjecttype="";
		
		if((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Person";
		}else if((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname= dacsession.username();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Account";
		}else{
			actioninitiatorname="";
		}
		if((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))){
			actioninitiatorname="";
		}
		
		//get the info about the targetobject the user is currently working on
		String actiontargetobjecttype = gdRequest.getParameter("actiontargetobjecttype");
		String actiontargetuniqueidpropertyname = gdRequest.getParameter("actiontargetuniqueidpropertyname");
		String actiontargetuniqueid = gdRequest.getParameter("actiontargetuniqueid");
		
		// The target's display name is derived by DataHelper.getActionObjectName from the three
		// target parameters rather than read from the request.
		String actiontargetname = DataHelper.getActionObjectName(actiontargetobjecttype, actiontargetuniqueidpropertyname, actiontargetuniqueid);
		
		gdRequest.log.debug("...actiontargetobjecttype: " + actiontargetobjecttype);
		gdRequest.log.debug("...actiontargetuniqueidpropertyname: " + actiontargetuniqueidpropertyname);
		gdRequest.log.debug("...actiontargetuniqueid: " + actiontargetuniqueid);
		gdRequest.log.debug("...actiontargetname: " + actiontargetname);
		
		// selectedcr is required and comma-separated. Example: a,b gives two ids; an empty string
		// gives one empty id, because splitting an empty string returns a single empty element; a
		// missing parameter throws NullPointerException at the split.
		String selectedcr = gdRequest.getParameter("selectedcr");
		
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("selectedcr: " + selectedcr);
		
		// One boolean covers the whole batch and maps to the COMPLETE_MULTIPLE codes.
		boolean success = DataHelper.completeMultipleManualProvisioningTasks(gdRequest.log, selectedcr.split(","), actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, 
                actioninitiatorobjecttype, actiontargetuniqueid, actiontargetname, actiontargetuniqueidpropertyname, actiontargetobjecttype);
		if(success) {
			gdResponse.setSuccess("SUCCESS_PROVISIONINGTASKS_COMPLETE_MULTIPLE");
		}else{
			gdResponse.setError("ERROR_PROVISIONINGTASKS_COMPLETE_MULTIPLE");
		}
	}
	
	/**
	 * Completes a single manual task identified by globaluniqueid, with the same initiator and
	 * target resolution as the batch handler.
	 */
	public void completeManualProvisioningTask(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid="";
		String actioninitiatorname="";
		String actioninitiatoruniqueidpropertyname="";
		String actioninitiatorobjecttype="";
		
		if((dacsession.personglobaluniqueid() != null) && (!dacsession.personglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname= dacsession.personfullname();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Person";
		}else if((dacsession.userglobaluniqueid() != null) && (!dacsession.userglobaluniqueid().equals(""))){
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname= dacsession.username();
			actioninitiatoruniqueidpropertyname="globaluniqueid";
			actioninitiatorobjecttype="Account";
		}else{
			actioninitiatorname="";
		}
		if((actioninitiatorname.equals(",")) || (actioninitiatorname.equals(", "))){
			actioninitiatorname="";
		}
		
		//get the info about the targetobject the user is currently working on
		String actiontargetobjecttype = gdRequest.getParameter("actiontargetobjecttype");
		String actiontargetuniqueidpropertyname = gdRequest.getParameter("actiontargetuniqueidpropertyname");
		String actiontargetuniqueid = gdRequest.getParameter("actiontargetuniqueid");
		
		String actiontargetname = DataHelper.getActionObjectName(actiontargetobjecttype, actiontargetuniqueidpropertyname, actiontargetuniqueid);
		
		gdRequest.log.debug("...actiontargetobjecttype: " + actiontargetobjecttype);
		gdRequest.log.debug("...actiontargetuniqueidpropertyname: " + actiontargetuniqueidpropertyname);
		gdRequest.log.debug("...actiontargetuniqueid: " + actiontargetuniqueid);
		gdRequest.log.debug("...actiontargetname: " + actiontargetname);
		
		String globaluniqueid = gdRequest.getParameter("globaluniqueid");
		
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("globaluniqueid: " + globaluniqueid);
		
		//get the parameters with prefix
		HashMap<String, String> hmParameters = gdRequest.getParametersWithPrefix("pr-");
		
		// Unlike the batch call, this one also forwards the map of pr- prefixed parameters to the
		// helper.
		boolean success = DataHelper.completeManualProvisioningTask(gdRequest.log, globaluniqueid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, 
                actioninitiatorobjecttype, actiontargetuniqueid, actiontargetname, actiontargetuniqueidpropertyname, actiontargetobjecttype, hmParameters);
		if(success) {
			gdResponse.setSuccess("SUCCESS_PROVISIONINGTASK_COMPLETE");
		}else{
			gdResponse.setError("ERROR_PROVISIONINGTASK_COMPLETE");
		}
	}
	
	
	/**
	 * Starts a provisioning request with three roles. The request initiator is the session's
	 * account, the action initiator is the person when the session has one and the account
	 * otherwise, and the request target sent by the client also serves as the action target. The
	 * start only happens when the session has an account, and success requires a non-empty id back
	 * from DataHelper.startProvisioningRequest.
	 */
	public void startProvisioningRequestByAccount(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.debug("...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		Boolean success = false;
		String message = "";
		
		String systemid = gdRequest.getParameter("systemid");
		String objectlabel = gdRequest.getParameter("objectlabel");
		String objecttype = gdRequest.getParameter("objecttype");
		String action = gdRequest.getParameter("action");
		
		//get the info about the current user
		String requestinitiatorobjecttype = "Account";
		String requestinitiatoruniqueidpropertyname = "globaluniqueid";
		String requestinitiatoruniqueid = dacsession.userglobaluniqueid();
		
		String actioninitiatorobjecttype = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatoruniqueid = "";
		
		//variable when action is executed by an account or person
		if(dacsession.hasPerson()){
			// Unlike the configuration handlers, this choice uses hasPerson rather than an
			// emptiness test on the id, and the name below is looked up through
			// getActionObjectName instead of taken from the session.
			actioninitiatorobjecttype = "Person";
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
		}else{
			actioninitiatorobjecttype = "Account";
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
		}
		String actioninitiatorname = DataHelper.getActionObjectName(actioninitiatorobjecttype, actioninitiatoruniqueidpropertyname, actioninitiatoruniqueid);
		
		gdRequest.log.debug("...requestinitiatorobjecttype: " + requestinitiatorobjecttype);
		gdRequest.log.debug("...requestinitiatoruniqueidpropertyname: " + requestinitiatoruniqueidpropertyname);
		gdRequest.log.debug("...requestinitiatoruniqueid: " + requestinitiatoruniqueid);
		gdRequest.log.debug("...actioninitiatorobjecttype: " + actioninitiatorobjecttype);
		gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
		gdRequest.log.debug("...actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.debug("...actioninitiatorname: " + actioninitiatorname);
		
		//get target object
		String requesttargetobjecttype = gdRequest.getParameter("requesttargetobjecttype");
		String requesttargetuniqueidpropertyname = gdRequest.getParameter("requesttargetuniqueidpropertyname");
		String requesttargetuniqueid = gdRequest.getParameter("requesttargetuniqueid");
		
		//variable action is always executed on the requesttarget. the target of the request and the target of the action are always the same
		String actiontargetobjecttype = requesttargetobjecttype;
		String actiontargetuniqueidpropertyname = requesttargetuniqueidpropertyname;
		String actiontargetuniqueid = requesttargetuniqueid;
		
		String actiontargetname = DataHelper.getActionObjectName(actiontargetobjecttype, actiontargetuniqueidpropertyname, actiontargetuniqueid);
		
		gdRequest.log.debug("...requesttargetobjecttype: " + requesttargetobjecttype);
		gdRequest.log.debug("...requesttargetuniqueidpropertyname: " + requesttargetuniqueidpropertyname);
		gdRequest.log.debug("...requesttargetuniqueid: " + requesttargetuniqueid);
		gdRequest.log.debug("...actiontargetobjecttype: " + actiontargetobjecttype);
		gdRequest.log.debug("...actiontargetuniqueidpropertyname: " + actiontargetuniqueidpropertyname);
		gdRequest.log.debug("...actiontargetuniqueid: " + actiontargetuniqueid);
		gdRequest.log.debug("...actiontargetname: " + actiontargetname);
		
		// All pr- prefixed parameters travel to the helper as one map.
		HashMap<String, String> hmParameters = gdRequest.getParametersWithPrefix("pr-");
		
		// The account check comes after the name lookups, so those lookups run even when the start
		// is refused; a refused start ends in ERROR_STARTING_PROVISIONINGREQUEST because success
		// stays false.
		if(!dacsession.hasAccount()){
			message = "ERROR_STARTING_PROCESS";
		}else{
			String provisioningrequestglobaluniqueid = DataHelper.startProvisioningRequest(gdRequest.log, systemid, 
                    action, 
                    objectlabel,
                    objecttype,
                    actioninitiatoruniqueid,
                    actioninitiatorname,
                    actioninitiatoruniqueidpropertyname,
                    actioninitiatorobjecttype,
                    actiontargetuniqueid,
                    actiontargetname,
                    actiontargetuniqueidpropertyname,
                    actiontargetobjecttype,
                    requestinitiatorobjecttype,
                    requestinitiatoruniqueid,
                    requestinitiatoruniqueidpropertyname,
                    requesttargetobjecttype,
                    requesttargetuniqueid,
                    requesttargetuniqueidpropertyname, hmParameters);
			// A null or empty id means no request was started; comparing with the empty string
			// ignoring case acts as an emptiness test.
			if(provisioningrequestglobaluniqueid != null && !provisioningrequestglobaluniqueid.equalsIgnoreCase("")){
				success = true;
			}
		}
		
		
		if(success) {
			gdResponse.setSuccess("SUCCESS_STARTING_PROVISIONINGREQUEST");
		}else{
			gdResponse.setError("ERROR_STARTING_PROVISIONINGREQUEST");
		}
	}
	
	//TODO to be stored as global method in daccord transfer to xmlhelper and change usages
	private String buildPortalIntegration(String page, String tab, String presentation, String slider, String slidertab) {
	    // Joins the portal location with underscores, level by level: page, then tab, then either
	    // slider with its slidertab or presentation. A deeper part counts only when the level
	    // above it is present. Examples: (home, t1, null, null, null) gives home_t1; (home, t1,
	    // grid, s1, x) gives home_t1_s1_x and ignores presentation; (home, null, grid, s1, null)
	    // gives home.
	    if (page == null || page.isEmpty()) {
	        // No caller in this class catches this, so getAvailableProvisioningRequests fails
	        // before any query when page is missing.
	        throw new IllegalArgumentException("Parameter 'page' cannot be null or empty.");
	    }

	    String integration = page;

	    if (tab != null && !tab.isEmpty()) {
	        integration += "_" + tab;

	        if (slider != null && !slider.isEmpty()) {
	            integration += "_" + slider;

	            if (slidertab != null && !slidertab.isEmpty()) {
	                integration += "_" + slidertab;
	            }
	        } else if (presentation != null && !presentation.isEmpty()) {
	            integration += "_" + presentation;
	        }
	    }

	    return integration;
	}
	
	
	/**
	 * Lists the provisioning requests the current user may start at one portal location. type
	 * chooses self or other filtering, and the optional target triple names the object that other
	 * requests are for.
	 */
	public void getAvailableProvisioningRequests(GadgetRequest gdRequest, GadgetSession gdSession,GadgetResponse gdResponse){
		gdRequest.log.info("...[running]");
		
		String limit = gdRequest.getParameter("limit");
		gdRequest.log.debug("...[limit]: " + limit);
		
		String type = gdRequest.getParameter("type"); //self|other
		gdRequest.log.debug("...[type]: " + type);
		
		String requesttargetobjecttype = gdRequest.getParameter("requesttargetobjecttype");
		gdRequest.log.debug("...[requesttargetobjecttype]: " + requesttargetobjecttype);
		
		String requesttargetuniqueidpropertyname = gdRequest.getParameter("requesttargetuniqueidpropertyname");
		gdRequest.log.debug("...[requesttargetuniqueidpropertyname]: " + requesttargetuniqueidpropertyname);
		
		String requesttargetuniqueid = gdRequest.getParameter("requesttargetuniqueid");
		gdRequest.log.debug("...[requesttargetuniqueid]: " + requesttargetuniqueid);
		
		String page = gdRequest.getParameter("page");
		gdRequest.log.debug("...[page]: " + page);

		String tab = gdRequest.getParameter("tab");
		gdRequest.log.debug("...[tab]: " + tab);

		String presentation = gdRequest.getParameter("presentation");
		gdRequest.log.debug("...[presentation]: " + presentation);

		String slider = gdRequest.getParameter("slider");
		gdRequest.log.debug("...[slider]: " + slider);

		String slidertab = gdRequest.getParameter("slidertab");
		gdRequest.log.debug("...[slidertab]: " + slidertab);

		// An IllegalArgumentException for a missing page propagates from here, before the language
		// or the session is read.
		String portalintegration = buildPortalIntegration(page, tab, presentation, slider, slidertab);
		gdRequest.log.debug("...[portalintegration]: " + portalintegration);
		
		// The session language selects which name translation each process is matched, filtered
		// and sorted by.
		String languagecode = gdSession.getLanguage();
		gdRequest.log.debug("...[languagecode]: " + languagecode);
		
		String filtername = gdRequest.getParameter("filtername");
		gdRequest.log.debug("...[filtername]: " + filtername);
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		XML xmlfilteredProcesses = getSelectableProvisioningRequests(gdSession, gdRequest ,languagecode, portalintegration,
				type, filtername, requesttargetobjecttype, requesttargetuniqueidpropertyname, requesttargetuniqueid, limit);
		
		gdResponse.appendXML(xmlfilteredProcesses);
		applyStyleType(gdRequest, gdResponse);
	}
	
	/**
	 * Queries the processes offered at a portal location, then keeps those valid for self or other
	 * requests. Without an account on the session nothing is queried and an empty requests element
	 * is returned. Each row carries the process's rules, required authorizations and
	 * multiple-instance flags, and whether instances already exist for the initiator or the
	 * target.
	 */
	public XML getSelectableProvisioningRequests(GadgetSession gdSession, GadgetRequest gdRequest, 
			String languagecode, String portalintegration, String type, String filtername, 
			String requesttargetobjecttype, String requesttargetuniqueidpropertyname, String requesttargetuniqueid, String limit) {
		gdRequest.log.info("...getAvailableProvisioningRequests...[running]");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// Both filters check hasAccount again, so an account-less session ends with an empty list
		// on each path.
		if(dacsession.hasAccount()) {
			
			// A process matches when its name translation has the session language and the
			// location key is one of the semicolon-separated items in p.portalintegrations.
			// Example: home_t1;admin splits into [home_t1, admin], so admin matches while adminx
			// does not, since whole items are compared.
			String statement = "MATCH (p:Process)-[:HAS_TRANSLATION {languagecode: '" + escapeCypherString(languagecode) + "', property: 'name'}]->(name:Translation) WHERE '" + escapeCypherString(portalintegration) + "' IN split(p.portalintegrations, ';') ";

			if(filtername != null && !filtername.equalsIgnoreCase("")){
				// The filter is lowercased and compared with CONTAINS against name.valuelow, so it
				// matches a substring anywhere in that field.
				statement += "AND name.valuelow CONTAINS '" + escapeCypherString(filtername.toLowerCase()) + "' ";
			}
			
			//ToDo move to other function because is the same for all
			String requestinitiatorobjecttype = "Account";
			String requestinitiatoruniqueidpropertyname = "globaluniqueid";
			// The initiator's label and property name are constants in this code, so in the
			// OPTIONAL MATCH for existing initiator instances only the id needs escaping.
			String requestinitiatoruniqueid = dacsession.userglobaluniqueid();
			
			//variable special to run the matchquery and avoid existing processinstances to initiator object
			statement += "OPTIONAL MATCH (p)<-[:IS_INSTANCE]-(pi_initiator:ProcessInstance)<-[:IS_INITIATOR]-(object_initiator:" + requestinitiatorobjecttype + " {" + requestinitiatoruniqueidpropertyname + ": '" + escapeCypherString(requestinitiatoruniqueid) + "'}) ";
			
			//special handling for other requests to check for processinstances for the target, not just for the initiator
			if(requesttargetobjecttype != null && !requesttargetobjecttype.equalsIgnoreCase("") &&
					requesttargetuniqueidpropertyname != null && !requesttargetuniqueidpropertyname.equalsIgnoreCase("") &&
					requesttargetuniqueid != null && !requesttargetuniqueid.equalsIgnoreCase("")){
				// A second OPTIONAL MATCH is added only when all three target values are
				// non-empty. The target label and property name are quoted with escapeCypherName
				// and the id is escaped as a literal.
				statement += "OPTIONAL MATCH (p)<-[:IS_INSTANCE]-(pi_target:ProcessInstance)<-[:IS_TARGET]-(object_target:" + escapeCypherName(requesttargetobjecttype) + " {" + escapeCypherName(requesttargetuniqueidpropertyname) + ": '" + escapeCypherString(requesttargetuniqueid) + "'}) ";
			}else{
				// Without a full target, WITH projects pi_target as NULL, so the RETURN clause can
				// refer to pi_target in both branches and hasrequestinstancefortarget comes out
				// false.
				statement += "WITH p, name, pi_initiator, NULL AS pi_target ";
			}
			// DISTINCT collapses rows that differ only in the matched instances. Example: a
			// process with three instances started by this account yields three rows after the
			// OPTIONAL MATCH, identical in every returned column because
			// hasrequestinstanceforinitiator is true in each, so one row remains. A missing
			// allowmultiple flag is reported as true.
			statement += "RETURN DISTINCT p.requestid AS requestid, name.value AS requestname, p.level AS level, p.whitelist_rule_self AS whitelist_rule_self, p.blacklist_rule_self AS blacklist_rule_self, p.whitelist_rule_other AS whitelist_rule_other, p.blacklist_rule_other AS blacklist_rule_other, "
					+ "p.portalintegrations AS portalintegrations, p.requiredauthorizations AS requiredauthorizations, "
					+ "CASE WHEN p.allowmultipleinstancesperinitiator IS NULL THEN true ELSE p.allowmultipleinstancesperinitiator END AS allowmultipleinstancesperinitiator, "
					+ "CASE WHEN p.allowmultipleinstancespertarget IS NULL THEN true ELSE p.allowmultipleinstancespertarget END AS allowmultipleinstancespertarget, "
					+ "CASE WHEN pi_initiator IS NOT NULL THEN true ELSE false END AS hasrequestinstanceforinitiator, "
					+ "CASE WHEN pi_target IS NOT NULL THEN true ELSE false END AS hasrequestinstancefortarget "
					+ "ORDER BY requestname ASC";
			
			// matches tests the whole string, so only plain digits are appended: 10 adds LIMIT 10,
			// while -1, 10;x or an empty string add nothing.
			if(limit != null && limit.matches("\\d+")){
				statement += " LIMIT " + limit;
			}

			gdRequest.log.debug("...getAvailableProvisioningRequests...statement:" + statement);
			
			try {
				// This query runs through the session's own connection rather than
				// Provisioning.dacconnection. The result has the root requests with one request
				// element per row, which the filters address by XPath.
				XML xml = dacsession.dacconnection().dacsystemdb().db().getXML(statement, "requests", "request");
				gdRequest.log.debug("...[unfiltered request list]: " + xml.toFormatedString());
				
				// type must be present: equalsIgnoreCase on null throws a NullPointerException,
				// which the GraphException handler does not catch.
				if(type.equalsIgnoreCase("self")) {
					xml = filterValidRequestsSelf(xml, gdSession, gdRequest, dacsession);
					
					gdRequest.log.debug("...[filtered request list with type self]: " + xml.toFormatedString());
					
				}else if(type.equalsIgnoreCase("other")){
					// The target triple from the request is passed to the other filter, which
					// empties the whole list when any part of it is missing.
					xml = filterValidRequestsOther(xml, gdSession, gdRequest, dacsession, requesttargetobjecttype, requesttargetuniqueidpropertyname, requesttargetuniqueid);
					
					gdRequest.log.debug("...[filtered request list with type other]: " + xml.toFormatedString());
					
				}else {
					// Any type other than self or other, ignoring case, returns an empty requests
					// element instead of the unfiltered list.
					gdRequest.log.error("Unknown Type. Estimated self or other");
					xml = new XML("requests");
				}
				return xml;
			} catch (GraphException e) {
				// On a GraphException the error is logged and control falls through to the empty
				// result below.
				gdRequest.log.error("...getAvailableProvisioningRequests...GraphException while getting requests", e);
			}
		}
		return new XML("requests");
	}
	
	//--------------------------------------------------filtered LISTs--------------------------------------------------
	private XML filterValidRequestsOther(XML xml, GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession, String otherobjecttype, String otheruniqueidpropertyname, String otheruniqueid){
		List<XML> listRequests = new ArrayList<XML>();
		// xmlProcesses is the same object as xml, so each removeElement below edits the caller's
		// document in place, and the final return gives back xml itself when at least one request
		// is left.
		XML xmlProcesses = xml;
		
		//without an account no request is available
		if(!dacsession.hasAccount()) {
			return new XML("<requests></requests>");
		}
		//without a complete target object no request is available
		if(otherobjecttype == null || otherobjecttype.equalsIgnoreCase("") || otheruniqueidpropertyname == null || otheruniqueidpropertyname.equalsIgnoreCase("") || otheruniqueid == null || otheruniqueid.equalsIgnoreCase("")){
			// An other request needs a complete target: if the type, the property name or the id
			// is null or empty, the result is an empty requests element.
			return new XML("<requests></requests>");
		}
		
		// Each request element is checked on its own; its requestid also serves as the key for
		// removing it.
		xmlProcesses.getElementStream().forEach(p ->{
			XML xmlProcess = new XML(p);
			String requestid = xmlProcess.getValue("requestid");
			String whitelistRuleSelf = xmlProcess.getValue("whitelist_rule_self");
			String blacklistRuleSelf = xmlProcess.getValue("blacklist_rule_self");
			String whitelistRuleOther = xmlProcess.getValue("whitelist_rule_other");
			String blacklistRuleOther = xmlProcess.getValue("blacklist_rule_other");
			String requiredauthorizations = xmlProcess.getValue("requiredauthorizations");
			// Starts invalid, so a request is kept only when every check below passes.
			Boolean isValid = false;
			
			//check user authorization first
			if(isUserAuthorized(gdSession, gdRequest, requiredauthorizations)) {
				// A request survives only when the user holds its required authorizations and both
				// checks pass: the self rules against the session's person and the other rules
				// against the target object.
				Boolean isvalidself = false;
				Boolean isvalidother = false;

				//check whitelist and blacklist for self
				if (isNullOrEmpty(whitelistRuleSelf) && isNullOrEmpty(blacklistRuleSelf)) {
					// With neither self rule set, the self check passes without evaluating
					// anything.
					isvalidself = true;
				} else {
					// With a self rule set, a session without a person id leaves self invalid, so
					// such requests are removed for account-only sessions.
					String personuniqueid = dacsession.personglobaluniqueid();
					if (!isNullOrEmpty(personuniqueid)) {
						RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject("Person", "globaluniqueid", personuniqueid);
						
						// matchesRule returns false for an empty rule. Example: an empty whitelist
						// with a blacklist set gives whitelistMatches false, so the self check
						// fails whatever the blacklist says.
						boolean whitelistMatches = matchesRule(whitelistRuleSelf, ruleEvaluableObject);
						boolean blacklistMatches = matchesRule(blacklistRuleSelf, ruleEvaluableObject);
						
						// Allowed only if whitelist matches and not on blacklist
						if (whitelistMatches && !blacklistMatches) {
							isvalidself = true;
						}
					}
				}
				
				//check whitelist and blacklist for other
				if(isNullOrEmpty(whitelistRuleOther) && isNullOrEmpty(blacklistRuleOther)){
					// With neither other rule set, the other check passes without loading the
					// target object.
					isvalidother = true;
				}else {
					// The other object is loaded from the target the client sent, not from values
					// in the process row.
					RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject(otherobjecttype, otheruniqueidpropertyname, otheruniqueid);
					
					boolean whitelistMatches = matchesRule(whitelistRuleOther, ruleEvaluableObject);
					boolean blacklistMatches = matchesRule(blacklistRuleOther, ruleEvaluableObject);
					
					//Allowed only if whitelist matches and not on blacklist
					if(whitelistMatches && !blacklistMatches) {
						isvalidother = true;
					}
				}
				
				//if both valid, set isValid to true
				if(isvalidself && isvalidother) {
					isValid = true;
				}
			}
			
			
			//if is not valid remove from list
			if(!isValid) {
				// Removal goes by requestid through XPath, so every request element carrying that
				// id is removed.
				String xpath = "//request[requestid='" + requestid + "']";
				xmlProcesses.removeElement(xpath);
			}
		});
		
		//check if Processes has been removed from list or not and send back to client
		return xmlProcesses.getElementStream().count() > 0 ? xml : new XML("<requests></requests>");
		
	}
	
	/**
	 * Keeps the requests a user may start for themselves: the user must hold the required
	 * authorizations, the request must have no other rules at all, and the self rules must pass
	 * against the session's person. Like the other filter, it edits the passed document in place
	 * and returns an empty requests element when nothing is left.
	 */
	private XML filterValidRequestsSelf(XML xml, GadgetSession gdSession, GadgetRequest gdRequest, DACSession dacsession){
		List<XML> listRequests = new ArrayList<XML>();
		XML xmlProcesses = xml;
		
		//without an account no request is available
		if(!dacsession.hasAccount()) {
			return new XML("<requests></requests>");
		}
		xmlProcesses.getElementStream().forEach(p ->{
			XML xmlProcess = new XML(p);
			String requestid = xmlProcess.getValue("requestid");
			String whitelistRuleSelf = xmlProcess.getValue("whitelist_rule_self");
			String blacklistRuleSelf = xmlProcess.getValue("blacklist_rule_self");
			String whitelistRuleOther = xmlProcess.getValue("whitelist_rule_other");
			String blacklistRuleOther = xmlProcess.getValue("blacklist_rule_other");
			String otherobjecttype = xmlProcess.getValue("requesttargetobjecttype");
			String otheruniqueidpropertyname = xmlProcess.getValue("requesttargetuniqueidpropertyname");
			String otheruniqueid = xmlProcess.getValue("requesttargetuniqueid");
			String requiredauthorizations = xmlProcess.getValue("requiredauthorizations");
			Boolean isValid = false;
			
			//check user authorization first, requests with rules for other are not available for self
			if(isUserAuthorized(gdSession, gdRequest, requiredauthorizations) && isNullOrEmpty(whitelistRuleOther) && isNullOrEmpty(blacklistRuleOther) ) {
				//check whitelist and blacklist for self
				if (isNullOrEmpty(whitelistRuleSelf) && isNullOrEmpty(blacklistRuleSelf)) {
					// A request with no self and no other rules is available to any authorized
					// user for themselves.
					isValid = true;
				} else {
					// As in filterValidRequestsOther, a self rule with no person id on the session
					// leaves the request invalid.
					String personuniqueid = dacsession.personglobaluniqueid();
					if (!isNullOrEmpty(personuniqueid)) {
						RuleEvaluableString ruleEvaluableObject = getRuleEvaluableStringForObject("Person", "globaluniqueid", personuniqueid);
						
						boolean whitelistMatches = matchesRule(whitelistRuleSelf, ruleEvaluableObject);
						boolean blacklistMatches = matchesRule(blacklistRuleSelf, ruleEvaluableObject);
						
						// Allowed only if whitelist matches and not on blacklist
						if (whitelistMatches && !blacklistMatches) {
							isValid = true;
						}
					}
				}
			}
			
			//if is not valid remove from list
			if(!isValid) {
				String xpath = "//request[requestid='" + requestid + "']";
				xmlProcesses.removeElement(xpath);
			}
		});
		
		//check if Processes has been removed from list or not and send back to client
		return xmlProcesses.getElementStream().count() > 0 ? xml : new XML("<requests></requests>");
		
	}
	

	//-------------------------------------------------------HELPER-----------------------------------------------------
	private boolean isUserAuthorized(GadgetSession gdSession, GadgetRequest gdRequest, String requiredauthorizations) {
		// requiredauthorizations is split on semicolons into one Authorization each. Example: a;b
		// yields two; an empty string yields one Authorization built from an empty name; a null
		// value throws NullPointerException at the split. GadgetSecurity.isAuthorized decides how
		// the list is checked against the granted authorizations.
		ArrayList<Authorization> requiredAuths = new ArrayList<Authorization>();
		for(String auth : requiredauthorizations.split(";")) {
			requiredAuths.add(new Authorization(auth));
		}
		return GadgetSecurity.isAuthorized(gdSession.getGrantedAuthorizations(gdRequest), requiredAuths);
	}
	
	private boolean isNullOrEmpty(String str) {
		// Whitespace counts as content here: a rule made of a single space is not empty and is
		// handed to the rule engine.
		return str == null || str.isEmpty();
	}
	
	//escapes a value for use inside a single quoted Cypher string literal
	private String escapeCypherString(String value) {
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added for a quote would itself be doubled. Example: O'Brien becomes O\'Brien, and a\'
		// becomes a\\\', which reads back as a\'. null stays null and is then concatenated as the
		// text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	//quotes a property name or label for use as a Cypher identifier
	private String escapeCypherName(String name) {
		// Backticks inside the name are doubled and the whole name is wrapped in backticks.
		// Example: cost center becomes `cost center`, and my`key becomes `my``key`.
		return name == null ? null : "`" + name.replace("`", "``") + "`";
	}
	
	/**
	 * An empty rule never matches. An exception while parsing or evaluating is logged and counted
	 * as no match, whichever list the rule belongs to.
	 */
	private boolean matchesRule(String rule, RuleEvaluableString ruleEvaluableObject) {
		if(isNullOrEmpty(rule)) {
			return false;
		}
		try {
			// A new RuleEngine is built from the rule text on each call; nothing is cached between
			// rows or requests.
			RuleEngine ruleEngine = new RuleEngine(rule);
			return ruleEngine.matches(ruleEvaluableObject);
		}catch(Exception e) {
			Gadget.log.error("Error while evaluating rule: " + rule, e);
			return false;
		}
	}
	
	private RuleEvaluableString getRuleEvaluableStringForObject(String objecttype, String uniqueidpropertyname, String uniqueid) {
	// Loads every property of the node with the given label and key as strings. If loading fails,
	// an empty map is used, so the rule object carries only its type and no attributes.
	HashMap<String, String> objectAttributes = null;
		try {
			objectAttributes = Provisioning.dacconnection.dacsystemdb().db().getNodeAllPropertiesStringHashMap(objecttype, uniqueidpropertyname, uniqueid);
		} catch (Exception e) {
			Gadget.log.error("Error while receiving filtered " + objecttype + " data from daccord database", e);
			objectAttributes = new HashMap<String, String>();
		}
		
		// Each property is copied under its own name, so rules refer to the node's property names
		// directly.
		RuleEvaluableString ruleEvaluableObject = new RuleEvaluableString(objecttype);
		//add all properties to rule engine object
		for(Map.Entry<String, String> entry : objectAttributes.entrySet()){
			String thisproperty = entry.getKey();
			String thisvalue = entry.getValue();
			ruleEvaluableObject.addAttribute(thisproperty,thisvalue);
		}
		return ruleEvaluableObject;
	}
}
