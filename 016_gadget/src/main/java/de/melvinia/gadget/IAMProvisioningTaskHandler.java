/*
 * Carries out provisioning tasks by writing accounts, security objects and permissions into the
 * system graph database: accounts and security objects become nodes owned by a System node through
 * OWNS_ACCOUNT or OWNS_SECURITYOBJECT, and a permission is a HAS_PERMISSION relationship from an
 * account to a security object. Each task method first sets the shared log field and takes the
 * DACConnection out of hmData. It then either builds a property map for a create helper or passes
 * the task's values to modifyNode or deleteNode. Every statement is a Cypher string built by
 * concatenation, with values passed through escapeValue and property maps through createFilter.
 * Results come back as a DACTaskResponse that response() marks as success with the node's
 * uniqueid, or as an error when nothing was written.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACMailHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningTaskHandler;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACTaskResponse;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class IAMProvisioningTaskHandler implements DACProvisioningTaskHandler {

	/**
	 * Shared by all methods and reassigned at the start of each task method, so the private and
	 * public helpers log through whichever logger the last task set; a helper such as
	 * getNextAccountid called before any task method finds it still null.
	 */
	Logger log = null;
	
	public IAMProvisioningTaskHandler() {}

	@Override
	public DACTaskResponse addAccount(HashMap<String, Object> hmData,
									  HashMap<String, String> hmTask, 
									  HashMap<String, String> hmPerson, 
									  HashMap<String, String> hmSystem,
									  HashMap<String,String> hmProvisioningConfiguration ) {
		// Gadget.log wins when it is set; otherwise the logger comes from hmData under
		// "gadgetlog". If both are null, the debug call below throws a NullPointerException before
		// any work is done.
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... addAccount()...[running]");

		// Every read and write below goes through dacconnection.dacsystemdb().db(), so hmData must
		// carry this entry under "dacconnection".
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		String decryptionhash = null;		
		try {
			GadgetConfiguration gadgetconfig = (GadgetConfiguration)hmData.get("gadgetconfiguration");
			gadgetconfig.getParameter("alternativecontentpath");
			// Stays null when the configuration entry is missing or the lookup throws, because the
			// exception is only printed; the encryption below then fails and the method returns an
			// error before touching the database.
			decryptionhash = gadgetconfig.getParameter("decryptionhash");
		} catch (Exception e1) {
			e1.printStackTrace();
		}	
		DACMailHelper mailhelper = (DACMailHelper)hmData.get("mailhelper");
		
		
		/**
			Create Account
		**/		
		
		HashMap<String,String> hmProperties = new HashMap<String,String>();
		
		/**
		 * Systemid of the parent connected system 
		 */
		String systemid = hmSystem.get("systemid");

		/**
		 * Person Data
		 */
		String surname = hmPerson.get("surname");
		// hmPerson must carry non-null surname and givenname: toLowerCase on a missing value
		// throws a NullPointerException, and the task method does not catch it.
		hmProperties.put("surname",surname);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...surname: "+surname);
		hmProperties.put("surnamelow",surname.toLowerCase());
		log.debug("IAMProvisioningTaskHandler()... addAccount()...surnamelow: "+surname.toLowerCase());
		String givenname = hmPerson.get("givenname");
		hmProperties.put("givenname",givenname);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...givenname: "+givenname);
		hmProperties.put("givennamelow",givenname.toLowerCase());
		log.debug("IAMProvisioningTaskHandler()... addAccount()...givennamelow: "+givenname.toLowerCase());

		/**
		 * Account Data
		 */
		String name = ""+givenname.substring(0,1)+surname;
		// The account name is the first letter of the given name followed by the surname, e.g.
		// givenname "Anna" and surname "Meier" give "AMeier", and namelow "ameier". An empty
		// givenname makes substring(0,1) throw StringIndexOutOfBoundsException.
		hmProperties.put("name",name);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...name: "+name);
		hmProperties.put("namelow",name.toLowerCase());
		log.debug("IAMProvisioningTaskHandler()... addAccount()...namelow: "+name.toLowerCase());
		// objectid is a copy of the name at creation; later renames through getName set only name
		// and namelow, so objectid keeps the first value unless a modify task sends
		// object_objectid.
		String objectid = name;
		hmProperties.put("objectid",objectid);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...objectid: "+objectid);
		// New accounts start as active and standard; modifyAccountStatus and modifyAccountType
		// overwrite these properties later with whatever the task supplies.
		String status = "active";
		hmProperties.put("status",status);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...status: "+status);
		String type = "standard";
		hmProperties.put("type",type);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...type: "+type);
		// Stays "" if encryption throws, for example when decryptionhash could not be read above.
		// The account is then not created and the task is reported as an error.
		String password = "";
		try {
			password = Encryption.encrypt("INITIAL_PASSWORD_PLACEHOLDER",decryptionhash);
		} catch (Exception e) {
			e.printStackTrace();
		}
		hmProperties.put("password",password);
		// The early return comes before getNextAccountid and createAccount, so a failed encryption
		// leaves the database untouched and no uniqueid is used.
		if (!password.equalsIgnoreCase("")) {
			log.debug("IAMProvisioningTaskHandler()... addAccount()...password successfully set!");
		}
		else {
			log.debug("IAMProvisioningTaskHandler()... addAccount()...unable to set password!");
			return response(null,"addAccount");
		}
		
		// The pattern uses digits only, so created is a sortable year-month-day string; the locale
		// does not change the output for this pattern.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
		String created = format.format(new Date());
		hmProperties.put("created",created);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...created: "+created);		
		Calendar cal = Calendar.getInstance();
		// Calendar.add rolls over month and year, so an account created on the last day of a month
		// expires on the first day of the next one; the time of day is dropped by the date-only
		// format.
		cal.add(Calendar.DATE, 1);
		String passwordexpirationdate = format.format(cal.getTime());
		hmProperties.put("passwordexpirationdate",passwordexpirationdate);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...passwordexpirationdate: "+passwordexpirationdate);
				
		// The next id is one above the highest numeric uniqueid among this system's accounts, e.g.
		// existing "1", "2" and "7" give "8", and a system without accounts gives "1".
		String uniqueid = getNextAccountid(dacconnection, systemid).toString();
		hmProperties.put("uniqueid",uniqueid);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...uniqueid: "+uniqueid);
		// globaluniqueid joins systemid and uniqueid with a hyphen, e.g. systemid "S1" and
		// uniqueid "8" give "S1-8"; createAccount returns this value and createPersonMatching uses
		// it to find the new node.
		hmProperties.put("globaluniqueid",systemid+"-"+uniqueid);
		log.debug("IAMProvisioningTaskHandler()... addAccount()...globaluniqueid: "+systemid+"-"+uniqueid);
		
		// createAccount returns null if the statement fails, and the task is then reported as an
		// error.
		String newglobaluniqueid = createAccount(dacconnection,systemid,hmProperties);
		// A failed person link is reported as an error as well.
		if (newglobaluniqueid == null || !createPersonMatching(dacconnection,systemid,newglobaluniqueid,hmPerson.get("globaluniqueid"))) return response(null,"addAccount");
		
		/**
		 * MailHelper
		 */
		try {
			// Reached only after the account node and the person link exist; any exception here,
			// including a null mailhelper, is printed and does not change the success response
			// below.
			mailhelper.getAdminUsername();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DACTaskResponse arResponse = new DACTaskResponse();
		// The response carries the per-system uniqueid, not the globaluniqueid that the modify and
		// remove tasks later use to find the node.
		arResponse.setObjectUniqueid(uniqueid);
		arResponse.setSuccess();
		
		return arResponse;
	}
	
	
	
	@Override
	public DACTaskResponse modifyAccount( HashMap<String, Object> hmData,
										  HashMap<String, String> hmTask, 
										  HashMap<String, String> hmPerson, 
										  HashMap<String, String> hmSystem,
										  HashMap<String,String> hmProvisioningConfiguration ) {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... modifyAccount()...[running]");
		
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// The task's object_ properties are written to the account, a password encrypted as addAccount stores it.
		HashMap<String,String> hmProperties = getObjectProperties(hmTask);
		// If encryption fails the password becomes null, and modifyNode then writes none of the
		// properties and reports an error; a task without object_password keeps the stored
		// password.
		if (hmProperties.containsKey("password")) hmProperties.put("password",encryptPassword(hmData,hmProperties.get("password")));
		
		// Only Account nodes that this system owns through OWNS_ACCOUNT can be matched, so a
		// globaluniqueid belonging to another system finds nothing and gives an error.
		return modifyNode(dacconnection,hmTask,hmSystem,"OWNS_ACCOUNT","Account",hmProperties,"modifyAccount");
	}

	
	
	@Override
	public DACTaskResponse modifyAccountPassword( HashMap<String, Object> hmData,
												  HashMap<String, String> hmTask, 
												  HashMap<String, String> hmPerson, 
												  HashMap<String, String> hmSystem,
												  HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... modifyAccountPasswort()...[running]");
		
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		HashMap<String,String> hmProperties = new HashMap<String,String>();
		// A missing object_password gives a null value here, so modifyNode skips the statement and
		// answers with an error.
		hmProperties.put("password",encryptPassword(hmData,hmTask.get("object_password")));
		
		return modifyNode(dacconnection,hmTask,hmSystem,"OWNS_ACCOUNT","Account",hmProperties,"modifyAccountPasswort");
	}
	
	
	
	@Override
	public DACTaskResponse modifyAccountStatus( HashMap<String, Object> hmData,
												HashMap<String, String> hmTask, 
												HashMap<String, String> hmPerson,
												HashMap<String, String> hmSystem,
												HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... modifyAccountStatus()...[running]");
		
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		try {
			GadgetConfiguration gadgetconfig = (GadgetConfiguration)hmData.get("gadgetconfiguration");
			gadgetconfig.getParameter("alternativecontentpath");
			gadgetconfig.getParameter("decryptionhash");
		} catch (Exception e1) {
			e1.printStackTrace();
		}	
		
		/**
		 * Get accountstatus
		 */
		String accountstatus = hmTask.get("object_status");
		log.debug("IAMProvisioningTaskHandler()... modifyAccountStatus()...new accountstatus: "+accountstatus);

		HashMap<String,String> hmProperties = new HashMap<String,String>();
		// The status is stored exactly as given, with no check against values such as "active"; a
		// missing object_status makes modifyNode answer with an error.
		hmProperties.put("status",accountstatus);
		
		return modifyNode(dacconnection,hmTask,hmSystem,"OWNS_ACCOUNT","Account",hmProperties,"modifyAccountStatus");
	}
		
	
	
	@Override
	public DACTaskResponse modifyAccountType( HashMap<String, Object> hmData,
											  HashMap<String, String> hmTask, 
											  HashMap<String, String> hmPerson, 
											  HashMap<String, String> hmSystem,
											  HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... modifyAccountType()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		HashMap<String,String> hmProperties = new HashMap<String,String>();
		// Like the status, the type is stored as given, and a missing object_type leads to an
		// error without a database call.
		hmProperties.put("type",hmTask.get("object_type"));
		
		return modifyNode(dacconnection,hmTask,hmSystem,"OWNS_ACCOUNT","Account",hmProperties,"modifyAccountType");
	}
	
	
	
	@Override
	public DACTaskResponse renameAccount( HashMap<String, Object> hmData,
										  HashMap<String, String> hmTask, 
										  HashMap<String, String> hmPerson, 
										  HashMap<String, String> hmSystem,
										  HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... renameAccount()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// A task without object_name yields a map of two nulls, which modifyNode rejects without
		// running a statement.
		HashMap<String,String> hmProperties = getName(hmTask);
		
		return modifyNode(dacconnection,hmTask,hmSystem,"OWNS_ACCOUNT","Account",hmProperties,"renameAccount");
	}
	
	
	
	@Override
	public DACTaskResponse reconcileAccount( HashMap<String, Object> hmData,
											 HashMap<String, String> hmTask, 
											 HashMap<String, String> hmPerson, 
											 HashMap<String, String> hmSystem,
											 HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... reconcileAccount()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// The IAM accounts are the system database's own nodes: there is nothing to reconcile them with.
		DACTaskResponse arResponse = new DACTaskResponse();
		arResponse.setError();
		
		return arResponse;
	}
	
	
	
	@Override
	public DACTaskResponse moveAccount( HashMap<String, Object> hmData,
										HashMap<String, String> hmTask, 
										HashMap<String, String> hmPerson, 
										HashMap<String, String> hmSystem,
										HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... moveAccount()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// IAM accounts have no container to move them to.
		DACTaskResponse arResponse = new DACTaskResponse();
		arResponse.setError();
		
		return arResponse;
	}
	
	
	
	@Override
	public DACTaskResponse removeAccount( HashMap<String, Object> hmData,
										  HashMap<String, String> hmTask, 
										  HashMap<String, String> hmPerson, 
										  HashMap<String, String> hmSystem,
										  HashMap<String,String> hmProvisioningConfiguration ) {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... removeAccount()...[running]");
		
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// A null id is concatenated as the text null in deleteNode's statement, which matches only
		// a node whose globaluniqueid is that text.
		String accountglobaluniqueid = hmTask.get("object_globaluniqueid");
		log.debug("IAMProvisioningTaskHandler()... removeAccount()...account globaluniqueid: "+accountglobaluniqueid);
		// deleteNode also removes every relationship of the node, including the person link and
		// any HAS_PERMISSION relationships, so no permission needs to be removed first.
		String uniqueid = deleteNode(dacconnection,hmSystem.get("systemid"),"OWNS_ACCOUNT","Account",accountglobaluniqueid);
		
		return response(uniqueid,"removeAccount");
	}
	
	
	
	@Override
	public DACTaskResponse addSecurityObject( HashMap<String, Object> hmData,
											  HashMap<String, String> hmTask, 
											  HashMap<String, String> hmPerson, 
											  HashMap<String, String> hmSystem,
											  HashMap<String,String> hmProvisioningConfiguration ) {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");		

		/**
			Create Security Object
		**/		
		
		HashMap<String,String> hmProperties = new HashMap<String,String>();
		
		/**
		 * Systemid of the parent connected system 
		 */
		String systemid = hmSystem.get("systemid");

		/**
		 * Security object data
		 */
		String name = hmTask.get("name");
		// The name comes from the task key "name", not "object_name" as in renames; a missing name
		// makes toLowerCase below throw a NullPointerException.
		hmProperties.put("name",name);
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...name: "+name);
		hmProperties.put("namelow",name.toLowerCase());
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...namelow: "+name.toLowerCase());
		String objectid = name;
		hmProperties.put("objectid",objectid);
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...objectid: "+objectid);
		String description  = hmTask.get("description");
		// A missing description is passed on as null, and createFilter then writes it as the
		// quoted text null.
		hmProperties.put("description",description);
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...description: "+description);
		String type = "standard";
		hmProperties.put("type",type);
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...type: "+type);
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
		String created = format.format(new Date());
		hmProperties.put("created",created);
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...created: "+created);		
				
		// As in addAccount, the globaluniqueid is the systemid and the uniqueid.
		String uniqueid = getNextSecurityObjectid(dacconnection, systemid).toString();
		// Numbered separately from accounts: getNextSecurityObjectid looks only at this system's
		// SecurityObject nodes, so an account and a security object can share the same uniqueid.
		hmProperties.put("uniqueid",uniqueid);
		hmProperties.put("globaluniqueid",systemid+"-"+uniqueid);
		log.debug("IAMProvisioningTaskHandler()... addSecurityObject()...uniqueid: "+uniqueid);

		// The response carries only the per-system uniqueid. A failed statement is reported as an
		// error.
		if (createSecurityObject(dacconnection,systemid,hmProperties) == null) return response(null,"addSecurityObject");
	
		DACTaskResponse arResponse = new DACTaskResponse();
		// Like addAccount, the response carries the per-system uniqueid rather than the
		// globaluniqueid stored on the node.
		arResponse.setObjectUniqueid(uniqueid);
		arResponse.setSuccess();
		
		return arResponse;
	}
	
	
		
	@Override
	public DACTaskResponse modifySecurityObject( HashMap<String, Object> hmData,
												 HashMap<String, String> hmTask, 
												 HashMap<String, String> hmPerson, 
												 HashMap<String, String> hmSystem,
												 HashMap<String,String> hmProvisioningConfiguration ) {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... modifySecurityObject()...[running]");
		
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// Unlike modifyAccount, the object_ properties are written exactly as the task gives them,
		// with no encryption of any key.
		return modifyNode(dacconnection,hmTask,hmSystem,"OWNS_SECURITYOBJECT","SecurityObject",getObjectProperties(hmTask),"modifySecurityObject");
	}
	
	
	
	@Override
	public DACTaskResponse renameSecurityObject( HashMap<String, Object> hmData,
												 HashMap<String, String> hmTask, 
												 HashMap<String, String> hmPerson, 
												 HashMap<String, String> hmSystem,
												 HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... renameSecurityObject()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// Reuses the rename map of name and namelow; a missing object_name gives an error without
		// a database call.
		return modifyNode(dacconnection,hmTask,hmSystem,"OWNS_SECURITYOBJECT","SecurityObject",getName(hmTask),"renameSecurityObject");
	}
	
	
	
	@Override
	public DACTaskResponse reconcileSecurityObject( HashMap<String, Object> hmData,
													HashMap<String, String> hmTask, 
													HashMap<String, String> hmPerson, 
													HashMap<String, String> hmSystem,
													HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... reconcileSecurityObject()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// The IAM security objects are the system database's own nodes: there is nothing to reconcile them with.
		DACTaskResponse arResponse = new DACTaskResponse();
		arResponse.setError();
		
		return arResponse;
	}
	
	
	
	@Override
	public DACTaskResponse moveSecurityObject( HashMap<String, Object> hmData,
												 HashMap<String, String> hmTask, 
												 HashMap<String, String> hmPerson, 
												 HashMap<String, String> hmSystem,
												 HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... moveSecurityObject()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// IAM security objects have no container to move them to.
		DACTaskResponse arResponse = new DACTaskResponse();
		arResponse.setError();
		
		return arResponse;
	}
	
	
	
	@Override
	public DACTaskResponse removeSecurityObject( HashMap<String, Object> hmData,
												 HashMap<String, String> hmTask, 
												 HashMap<String, String> hmPerson, 
												 HashMap<String, String> hmSystem,
												 HashMap<String,String> hmProvisioningConfiguration ) {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... removeSecurityObject()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		String securityobjectglobaluniqueid = hmTask.get("object_globaluniqueid");
		log.debug("IAMProvisioningTaskHandler()... removeSecurityObject()...securityobject globaluniqueid: "+securityobjectglobaluniqueid);
		String uniqueid = deleteNode(dacconnection,hmSystem.get("systemid"),"OWNS_SECURITYOBJECT","SecurityObject",securityobjectglobaluniqueid);
		
		return response(uniqueid,"removeSecurityObject");
	}
	
	
	
	@Override
	public DACTaskResponse addPermission( HashMap<String, Object> hmData,
										  HashMap<String, String> hmTask, 
										  HashMap<String, String> hmAccount, 
										  HashMap<String, String> hmSecurityObject,
										  HashMap<String, String> hmSystem,
										  HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... addPermission()...[running]");

		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");
		
		try {
			GadgetConfiguration gadgetconfig = (GadgetConfiguration)hmData.get("gadgetconfiguration");
			gadgetconfig.getParameter("alternativecontentpath");
			gadgetconfig.getParameter("decryptionhash");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		

		String accounttype = hmAccount.get("label");
		log.debug("IAMProvisioningTaskHandler()... addPermission()...accounttype: "+accounttype);

		// The account is matched by its per-system uniqueid, while the security object is matched
		// by its globaluniqueid; both must belong to the same system for createPermission to find
		// them.
		String accountuniqueid = hmAccount.get("uniqueid");
		log.debug("IAMProvisioningTaskHandler()... addPermission()...accountuniqueid: "+accountuniqueid);

		String securityobjectglobaluniqueid = hmSecurityObject.get("globaluniqueid");
		log.debug("IAMProvisioningTaskHandler()... addPermission()...securityobject globaluniqueid: "+securityobjectglobaluniqueid);

		String systemid = hmSystem.get("systemid");

		// The Boolean from the helper is never null, so unboxing it in the test below cannot
		// throw.
		Boolean success = createPermission(dacconnection,systemid,accountuniqueid,securityobjectglobaluniqueid);
	
		DACTaskResponse arResponse = new DACTaskResponse();
		// Maps the boolean from the helper. That helper returns false on GraphException or when
		// no nodes matched.
		if (success) arResponse.setSuccess();
		else arResponse.setError();
		
		return arResponse;
	}
	
	
	
	@Override
	public DACTaskResponse removePermission( HashMap<String, Object> hmData,
										     HashMap<String, String> hmTask, 
										     HashMap<String, String> hmAccount, 
										     HashMap<String, String> hmSecurityObject,
										     HashMap<String, String> hmSystem,
										     HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... removePermission()...[running]");
		
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		try {
			GadgetConfiguration gadgetconfig = (GadgetConfiguration)hmData.get("gadgetconfiguration");
			gadgetconfig.getParameter("alternativecontentpath");
			gadgetconfig.getParameter("decryptionhash");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String accountuniqueid = hmAccount.get("uniqueid");
		log.debug("IAMProvisioningTaskHandler()... removePermission()...account uniqueid: "+accountuniqueid);

		String securityobjectglobaluniqueid = hmSecurityObject.get("globaluniqueid");
		log.debug("IAMProvisioningTaskHandler()... removePermission()...securityobject globaluniqueid: "+securityobjectglobaluniqueid);

		String systemid = hmSystem.get("systemid");

		// Resolves to the private four-argument overload with a DACConnection and Strings, not to
		// this task method, because the argument types differ.
		Boolean success = removePermission(dacconnection,systemid,accountuniqueid,securityobjectglobaluniqueid);
		
		DACTaskResponse arResponse = new DACTaskResponse();
		// The helper reports false only on GraphException, so a pair without a HAS_PERMISSION
		// relationship between them still ends here as success.
		if (success) arResponse.setSuccess();
		else arResponse.setError();
		
		return arResponse;
	}
	
	
	
	@Override
	public DACTaskResponse customAccountCommand( HashMap<String, Object> hmData,
										   HashMap<String, String> hmTask, 
										   HashMap<String, String> hmPerson, 
										   HashMap<String, String> hmSystem,
										   HashMap<String,String> hmProvisioningConfiguration ) throws Exception {
		if (Gadget.log==null) log = (Logger)hmData.get("gadgetlog");
		else log = Gadget.log;
		
		log.debug("IAMProvisioningTaskHandler()... executeCommand()...[running]");
		
		DACConnection dacconnection = (DACConnection)hmData.get("dacconnection");

		// The IAM handler has no commands of its own.
		DACTaskResponse arResponse = new DACTaskResponse();
		// Always an error; the task's values are not read.
		arResponse.setError();
		
		return arResponse;
	}
	
	
	
	/**
	 * Writes the properties to the Account or SecurityObject (label) with the task's object_globaluniqueid that the
	 * system owns (relation). Answers error when a property has no value or no such node is found.
	 */
	private DACTaskResponse modifyNode(DACConnection dacconnection, HashMap<String,String> hmTask, HashMap<String,String> hmSystem, String relation, String label, HashMap<String,String> hmProperties, String method) {
		// A missing object_globaluniqueid is concatenated as the text null, which matches no node
		// that carries a real id, so the task ends as an error.
		String globaluniqueid = hmTask.get("object_globaluniqueid");
		log.debug("IAMProvisioningTaskHandler()... "+method+"()..."+label+" globaluniqueid: "+globaluniqueid+", properties: "+hmProperties.keySet());
		String uniqueid = null;
		// The statement runs only when there is at least one property and none is null, e.g. a
		// rename with no object_name gives {name=null, namelow=null} and is answered with an error
		// without a database call.
		if (!hmProperties.isEmpty() && !hmProperties.containsValue(null)) {
			try {
				// relation and label are inserted unescaped, so callers must pass plain
				// identifiers such as OWNS_ACCOUNT and Account; SET n += merges the map,
				// overwriting the given keys and keeping all other properties of the node.
				String statement = "MATCH (s:System {systemid: '"+escapeValue(hmSystem.get("systemid"))+"'})-[:"+relation+"]->(n:"+label+" {globaluniqueid: '"+escapeValue(globaluniqueid)+"'}) "+
								   "SET n += "+createFilter(hmProperties)+" RETURN n.uniqueid as uniqueid;";
				// The returned uniqueid becomes the response's object id; response() treats a null
				// result as nothing written.
				uniqueid = dacconnection.dacsystemdb().db().getString(statement,"uniqueid");
			}
			catch (GraphException e) {
				// A GraphException leaves uniqueid null, so the task is reported as an error
				// instead of throwing to the caller.
				log.error("IAMProvisioningTaskHandler()..."+method+"()...[ERROR]: ", e);
			}
		}
		return response(uniqueid,method);
	}
	
	
	
	/**
	 * Deletes the Account or SecurityObject (label) with the globaluniqueid that the system owns (relation) with its
	 * relationships. Returns its uniqueid, null when none was found or on GraphException.
	 */
	private String deleteNode(DACConnection dacconnection, String systemid, String relation, String label, String globaluniqueid) {
		
		String uniqueid = null;
		try {
			// The uniqueid is copied into a variable in the WITH clause before DETACH DELETE, so
			// it can still be returned after the node and its relationships are gone.
			String statement = "MATCH (s:System {systemid: '"+escapeValue(systemid)+"'})-[:"+relation+"]->(n:"+label+" {globaluniqueid: '"+escapeValue(globaluniqueid)+"'}) "+
							   "WITH n, n.uniqueid AS uniqueid DETACH DELETE n RETURN uniqueid;";
			log.debug("IAMProvisioningTaskHandler()...deleteNode...statement:"+statement);
			uniqueid = dacconnection.dacsystemdb().db().getString(statement,"uniqueid");
		}
		catch (GraphException e) {
			// The exception is logged and null returned, which the calling task method turns into
			// an error response.
			log.error("IAMProvisioningTaskHandler()...deleteNode()...[ERROR]: ", e);
		}
		
		return uniqueid;
	}
	
	
	
	// Success with the uniqueid of the node written, error when there is none.
	private DACTaskResponse response(String uniqueid, String method) {
		DACTaskResponse arResponse = new DACTaskResponse();
		// Callers pass null both when no node matched and when a statement failed, so both cases
		// end in the same error response.
		if (uniqueid != null) {
			arResponse.setObjectUniqueid(uniqueid);
			arResponse.setSuccess();
		}
		else {
			log.error("IAMProvisioningTaskHandler()... "+method+"()...[ERROR]: nothing written");
			arResponse.setError();
		}
		return arResponse;
	}
	
	
	
	/**
	 * The task's object_ properties without the prefix, leaving out the object's ids and the repeated password,
	 * with namelow beside a name.
	 */
	private HashMap<String,String> getObjectProperties(HashMap<String,String> hmTask) {
		HashMap<String,String> hmProperties = new HashMap<String,String>();
		for (Map.Entry<String,String> entry : hmTask.entrySet()) {
			String key = entry.getKey();
			// A key is taken only with the object_ prefix and a non-null value; the node's own ids
			// are skipped so the matching globaluniqueid is never overwritten, and the repeated
			// password never reaches the node.
			if (key.startsWith("object_") && entry.getValue() != null && !key.equals("object_globaluniqueid") && !key.equals("object_uniqueid") && !key.equals("object_repeatpassword")) {
				// substring(7) drops the seven characters of "object_", e.g. object_status becomes
				// status.
				hmProperties.put(key.substring(7),entry.getValue());
			}
		}
		// namelow is recomputed from the new name, overriding any object_namelow the task sent, so
		// the two stay in step.
		if (hmProperties.containsKey("name")) hmProperties.put("namelow",hmProperties.get("name").toLowerCase());
		return hmProperties;
	}
	
	
	
	// The new name of a rename task with its namelow.
	private HashMap<String,String> getName(HashMap<String,String> hmTask) {
		HashMap<String,String> hmProperties = new HashMap<String,String>();
		String name = hmTask.get("object_name");
		hmProperties.put("name",name);
		// A null name keeps a null namelow instead of throwing, which lets modifyNode reject the
		// rename.
		hmProperties.put("namelow",name == null ? null : name.toLowerCase());
		return hmProperties;
	}
	
	
	
	// The password encrypted with the configuration's decryptionhash as addAccount stores it; null when there is none or encryption fails.
	private String encryptPassword(HashMap<String, Object> hmData, String password) {
		// Returning null for a missing password makes the caller's modifyNode reject the update
		// rather than store an empty value.
		if (password == null) return null;
		try {
			GadgetConfiguration gadgetconfig = (GadgetConfiguration)hmData.get("gadgetconfiguration");
			// A missing configuration entry throws a NullPointerException here, which the catch
			// below turns into a null result.
			return Encryption.encrypt(password,gadgetconfig.getParameter("decryptionhash"));
		} catch (Exception e) {
			log.error("IAMProvisioningTaskHandler()...encryptPassword()...[ERROR]: ", e);
			return null;
		}
	}
	
	
	
	public Integer getNextAccountid(DACConnection dacconnection,String systemid) {
		QueryParameters queryParameters = new QueryParameters();

		// toInteger gives null for a uniqueid that is not a number, and MAX ignores nulls, so only
		// numeric uniqueids decide the next id.
		String statement = "MATCH (n:Account)<-[:OWNS_ACCOUNT]-(s:System {systemid:'"+escapeValue(systemid)+"'}) RETURN MAX(toInteger(n.uniqueid)) as id;";
		log.debug("IAMProvisioningTaskHandler()...getNextAccountid()...statement: "+statement);
		String data = null;
		try {
			data = dacconnection.dacsystemdb().db().getString(statement,"id",queryParameters.getQueryParameters());
		} catch (GraphException e) {		
			log.error("IAMProvisioningTaskHandler()...getNextAccountid()...[ERROR]: ",e);
		}
		Integer idata = 0;
		try {
			// With no accounts the query returns no value, so parseInt throws, the exception is
			// ignored and idata stays 0, giving 1; a GraphException ends the same way.
			idata = Integer.parseInt(data);
		}
		catch (Exception e) {}
		
		// Integer.MAX_VALUE as the current maximum wraps to Integer.MIN_VALUE here, since boxed
		// arithmetic overflows like int.
		idata++;
		
		return idata;
	}
	
	
	
	public Integer getNextSecurityObjectid(DACConnection dacconnection,String systemid) {
		QueryParameters queryParameters = new QueryParameters();

		// Same query as getNextAccountid over SecurityObject nodes owned through
		// OWNS_SECURITYOBJECT; non-numeric uniqueids are again ignored by MAX.
		String statement = "MATCH (n:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(s:System {systemid:'"+escapeValue(systemid)+"'}) RETURN MAX(toInteger(n.uniqueid)) as id;";
		log.debug("IAMProvisioningTaskHandler()...getNextSecurityObjectid()...statement: "+statement);
		String data = null;
		try {
			data = dacconnection.dacsystemdb().db().getString(statement,"id",queryParameters.getQueryParameters());
		} catch (GraphException e) {		
			log.error("IAMProvisioningTaskHandler()...getNextSecurityObjectid()...[ERROR]: ",e);
		}
		Integer idata = 0;
		try {
			// A missing or unparsable maximum leaves idata at 0, so the first security object of a
			// system gets uniqueid 1.
			idata = Integer.parseInt(data);
		}
		catch (Exception e) {}
		
		idata++;
		
		return idata;
	}
	
	
	
	private String createAccount(DACConnection dacconnection, String systemid, HashMap<String,String> hmProperties) {
		
		String globaluniqueid = null;
		try {		
			// If no System node has this systemid, the MATCH finds no row, CREATE does not run,
			// and the null result makes addAccount report an error.
			String statement = "MATCH (s:System {systemid: '"+escapeValue(systemid)+"'}) "+
							   "CREATE (s)-[r:OWNS_ACCOUNT]->(a:Account "+createFilter(hmProperties)+") RETURN "+
							   "a.globaluniqueid as globaluniqueid;";
			log.debug("IAMProvisioningTaskHandler()...createAccount...statement:"+statement);
			// The returned value is the globaluniqueid that addAccount put into the property map,
			// read back from the node just created.
			globaluniqueid = dacconnection.dacsystemdb().db().getString(statement,"globaluniqueid");
		}
		catch (GraphException e) {
			log.error("IAMProvisioningTaskHandler()...createAccount()...[ERROR]: ", e);
		}
		
		return globaluniqueid;
	}

	
	
	/**
	 * Same pattern as createAccount, using OWNS_SECURITYOBJECT. The property map built in
	 * addSecurityObject carries the globaluniqueid that is returned.
	 */
	private String createSecurityObject(DACConnection dacconnection, String systemid, HashMap<String,String> hmProperties) {
		
		String globaluniqueid = null;
		try {		
			// As in createAccount, a systemid without a matching System node creates nothing and
			// returns null.
			String statement = "MATCH (s:System {systemid: '"+escapeValue(systemid)+"'}) "+
							   "CREATE (s)-[r:OWNS_SECURITYOBJECT]->(so:SecurityObject "+createFilter(hmProperties)+") RETURN "+
							   "so.globaluniqueid as globaluniqueid;";
			log.debug("IAMProvisioningTaskHandler()...createSecurityObject...statement:"+statement);
			globaluniqueid = dacconnection.dacsystemdb().db().getString(statement,"globaluniqueid");
		}
		catch (GraphException e) {
			log.error("IAMProvisioningTaskHandler()...createSecurityObject()...[ERROR]: ", e);
		}
		
		return globaluniqueid;
	}
	

	
	/**
	 * Links the person to the new account with HAS_SECURITYPRINCIPAL. If either MATCH finds
	 * nothing, no relationship is created and the result is false, as it is on GraphException.
	 */
	private Boolean createPersonMatching(DACConnection dacconnection, String systemid, String newglobaluniqueid, String personglobaluniqueid) {
		
		Boolean success = true;
		try {		
			// The account must be owned by the system, while the person is matched by
			// globaluniqueid alone, across the whole database.
			String statement = "MATCH (s:System {systemid: '"+escapeValue(systemid)+"'})-[r:OWNS_ACCOUNT]->(a:Account {globaluniqueid: '"+escapeValue(newglobaluniqueid)+"'}) "+
		                       "MATCH (p:Person {globaluniqueid: '"+escapeValue(personglobaluniqueid)+"'}) "+
					           "CREATE (p)-[:HAS_SECURITYPRINCIPAL]->(a) RETURN a.globaluniqueid as globaluniqueid;";
			log.debug("IAMProvisioningTaskHandler()...createPersonMatching...statement:"+statement);
			// A null result means one of the two MATCH clauses found nothing and the relationship
			// was not created.
			success = dacconnection.dacsystemdb().db().getString(statement,"globaluniqueid") != null;
		}
		catch (GraphException e) {
			log.error("IAMProvisioningTaskHandler()...createPersonMatching()...[ERROR]: ", e);
			success = false;
		}
		
		return success;
	}
	
	
	
	/**
	 * Each call that reaches CREATE adds a new HAS_PERMISSION relationship, so repeating it for
	 * the same pair produces duplicate relationships. A pair that does not match returns false
	 * without creating anything.
	 */
	private Boolean createPermission(DACConnection dacconnection, String systemid, String accountuniqueid, String securityobjectglobaluniqueid) {
		
		Boolean success = true;
		try {		
			// Both MATCH clauses are tied to the same System node, so an account and a security
			// object of different systems are never linked.
			String statement = "MATCH (:System {systemid: '"+escapeValue(systemid)+"'})-[:OWNS_ACCOUNT]->(a:Account {uniqueid: '"+escapeValue(accountuniqueid)+"'}) "+
		                       "MATCH (:System {systemid: '"+escapeValue(systemid)+"'})-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {globaluniqueid: '"+escapeValue(securityobjectglobaluniqueid)+"'}) "+
		                       "CREATE (a)-[:HAS_PERMISSION]->(so) RETURN a.uniqueid AS uniqueid;";		
			log.debug("IAMProvisioningTaskHandler()...createPermission...statement:"+statement);
			// The comparison to null turns "no match" into false, which addPermission reports as
			// an error.
			success = dacconnection.dacsystemdb().db().getString(statement,"uniqueid") != null;
		}
		catch (GraphException e) {
			log.error("IAMProvisioningTaskHandler()...createPermission()...[ERROR]: ", e);
			success = false;
		}
		
		return success;
	}

	
	
	private Boolean removePermission(DACConnection dacconnection, String systemid, String accountuniqueid, String securityobjectglobaluniqueid) {
		
		// Stays true unless a GraphException is thrown; the result of the statement is not
		// checked, so zero deleted relationships still count as success.
		Boolean success = true;
		try {		
			String statement = "MATCH (:System {systemid: '"+escapeValue(systemid)+"'})-[:OWNS_ACCOUNT]->(a:Account {uniqueid: '"+escapeValue(accountuniqueid)+"'}) "+
							   "MATCH (:System {systemid: '"+escapeValue(systemid)+"'})-[:OWNS_SECURITYOBJECT]->(so:SecurityObject {globaluniqueid: '"+escapeValue(securityobjectglobaluniqueid)+"'}) "+
							   "MATCH (a)-[rel:HAS_PERMISSION]->(so) DELETE rel RETURN a.uniqueid AS uniqueid;";		
			log.debug("IAMProvisioningTaskHandler()...removePermission...statement:"+statement);
			dacconnection.dacsystemdb().db().getString(statement,"uniqueid");
		}
		catch (GraphException e) {
			log.error("IAMProvisioningTaskHandler()...removePermission()...[ERROR]: ", e);
			success = false;
		}
		
		return success;
	}
	
	
	
	/**
	 * Builds a Cypher map literal such as {`name`: 'x',`status`: 'active'} from the properties. Values
	 * are escaped and keys are quoted. Entry order follows HashMap iteration and is
	 * not fixed.
	 */
	private String createFilter(HashMap<String,String> hmProperties) {
		
		String filter = "{";
		for (Map.Entry<String,String> entry : hmProperties.entrySet()) {
			// Backticks in a key are doubled so the key stays one quoted identifier; a null value
			// is concatenated as the text null inside the quotes. Example: name=AMeier gives
			// `name`: 'AMeier',.
			filter = filter + "`" + entry.getKey().replace("`", "``") + "`: '" + escapeValue(entry.getValue()) + "',";
		}
		// Removes the trailing comma; callers must pass at least one entry, since with an empty
		// map the character removed would be the opening brace.
		filter = filter.substring(0,(filter.length() -1));
		filter = filter + "}";
		
		return filter;
	}	



	// Escapes a value for use inside a single-quoted Cypher string literal
	private String escapeValue(String value) {
		if (value == null) return null;
		// Backslashes are doubled before quotes are escaped: in the other order the backslash
		// added before a quote would be doubled again. Example: O'Brien becomes O\'Brien, and a\b
		// becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
