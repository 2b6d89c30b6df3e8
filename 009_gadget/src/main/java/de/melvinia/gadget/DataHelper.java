package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACPortal;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.provisioning.model.RequestedAccountTask;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * The Class DataHelper.
 * Helper class to implement specific data retrieval and processing methods.
 */
public class DataHelper {

	/**
	 * Integrates the integrationpackage of the running gadget (Exchange or MSFileServer, told apart by its PATH)
	 * into the portal, if the portal is ready and the integration is missing
	 */
	public static Boolean implementPortalIntegration(Logger log, DACSession dacsession, String portalid) {
		Boolean success = true;
		boolean exchange = Gadget.PATH.equals("exchange");
		DACPortal thisportal = new DACPortal(dacsession, portalid, false);
		DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession,
				exchange ? Exchange.INTEGRATIONPACKAGEID : MSFileServer.INTEGRATIONPACKAGEID, false);
		if (thisportal.isReady()) {
			log.info("implementPortalIntegration()...portal is ready. Checking portalintegration now.");
			if (!integrationpackage.isPortalIntegrated()) {
				log.info("implementPortalIntegration()...portalintegration for this integrationpackage was not found! ... integrating it now!");
				String importfile = (exchange ? Exchange.resourcepath : MSFileServer.resourcepath)
						+ "database/CREATE_" + Gadget.PATH + "_portalintegration_v300.neo4j";
				success = integrationpackage.configurePortalintegration(portalid, importfile);
			} else {
				log.info("implementPortalIntegration()...portalintegration for this integrationpackage FOUND!.");
			}
		} else {
			log.info("implementPortalIntegration()...portal is NOT ready. Skipping check of portalintegration.");
		}
		return success;
	}

	/**
	 * Gives the systems of the Exchange integrationpackage that have no system type the package's system type.
	 */
	public static Boolean updateSystemWithType(Logger log, DACSession dacsession) {
		DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, Exchange.INTEGRATIONPACKAGEID, false);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("integrationpackageid", Exchange.INTEGRATIONPACKAGEID);
		parameters.put("systemtypeid", integrationpackage.systemtypeid());
		try {
			dacsession.dacconnection().dacsystemdb().db().execute("MATCH (s:System {integrationpackageid: $integrationpackageid}) "
					+ "WHERE coalesce(s.systemtypeid, '') = '' SET s.systemtypeid = $systemtypeid", parameters);
			return true;
		} catch (GraphException e) {
			log.error("updateSystemWithType()...[ERROR]: " + e);
			return false;
		}
	}

	/**
	 * Mark multiple provisioning tasks as manually "provisioned".
	 *
	 * @param log the log
	 * @param provisioningrequestids the provisioningrequest ids of the provisioning request(s)
	 * @param actioninitiatoruniqueid the actioninitiatoruniqueid
	 * @param actioninitiatorname the actioninitiatorname
	 * @param actioninitiatoruniqueidpropertyname the actioninitiatoruniqueidpropertyname
	 * @param actioninitiatorobjecttype the actioninitiatorobjecttype
	 * @param actiontargetuniqueid the actiontargetuniqueid
	 * @param actiontargetname the actiontargetname
	 * @param actiontargetuniqueidpropertyname the actiontargetuniqueidpropertyname
	 * @param actiontargetobjecttype the actiontargetobjecttype
	 * @return true, if successful
	 */
	public static boolean completeMultipleManualProvisioningTasks(GadgetLogger log,
			String[] provisioningrequestids,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype,
			String actiontargetuniqueid,
			String actiontargetname,
			String actiontargetuniqueidpropertyname,
			String actiontargetobjecttype){
		log.debug("completeMultipleManualProvisioningTasks...[Datahelper]...running");
		log.info("completeMultipleManualProvisioningTasks...[actioninitiatoruniqueid]: " + actioninitiatoruniqueid);
		log.info("completeMultipleManualProvisioningTasks...[actioninitiatorname]: " + actioninitiatorname);
		log.info("completeMultipleManualProvisioningTasks...[actiontargetuniqueid]: " + actiontargetuniqueid);
		log.info("completeMultipleManualProvisioningTasks...[actiontargetname]: " + actiontargetname);
		
		// The timestamp uses local time at second precision, for example 2024-01-31 14:05:09, and
		// is stored as plain text.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		log.info("completeMultipleManualProvisioningTasks...[timeStamp]: " + timeStamp);
		
		// The same value is written to both taskaction and status, so a confirmed request carries
		// it in both properties.
		String status = "executionconfirmed";
		
		QueryParameters queryParameters = new QueryParameters();
		
		// Convert provisioningrequestids array to a string representation for the Cypher query
		String[] escapedids = new String[provisioningrequestids.length];
		// Each id is escaped before it is spliced into the IN list, because the ids are written
		// into the query text as quoted literals and are not passed as parameters.
		for (int i = 0; i < provisioningrequestids.length; i++) {
			escapedids[i] = escapeCypherString(provisioningrequestids[i]);
		}
		// Example: ids {"a","b'c"} give ['a','b\'c']. An empty array gives [''], which matches no
		// request; a null array throws before this line.
		String provisioningrequestsarray = "['" + String.join("','", escapedids) + "']";
		
		String statement = "MATCH (pr:ProvisioningRequest) \r\n" + 
				"WHERE pr.globaluniqueid IN " + provisioningrequestsarray + "\r\n" + // collection of provisioningrequest ids
				" SET   pr.taskaction = " + queryParameters.addParameter("taskaction", status, "pr") +
				", \r\n  pr.status = " + queryParameters.addParameter("executionconfirmed", status, "pr") +
				", \r\n  pr.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "pr") +
				", \r\n  pr.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "pr") +
				", \r\n  pr.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "pr") +
				", \r\n  pr.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "pr") +
				", \r\n  pr.actiontargetobjecttype = " + queryParameters.addParameter("actiontargetobjecttype", actiontargetobjecttype, "pr") +
				", \r\n  pr.actiontargetuniqueidpropertyname = " + queryParameters.addParameter("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname, "pr") +
				", \r\n  pr.actiontargetuniqueid = " + queryParameters.addParameter("actiontargetuniqueid", actiontargetuniqueid, "pr") +
				", \r\n  pr.actiontargetname = " + queryParameters.addParameter("actiontargetname", actiontargetname, "pr") +
				", \r\n  pr.executionconfirmedtimestamp = " + queryParameters.addParameter("timeStamp", timeStamp, "pr") +
				" \r\n " +
				"" ;
		

		String finalStatement = queryParameters.replacePlaceholderParameter(statement);
	    log.debug("Final statement after replacing placeholders: " + finalStatement);
		
		try {
			
			// The statement with placeholders is executed together with the parameter map;
			// finalStatement, with the values substituted in, is built only for the debug log.
			Provisioning.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;
			
		} catch (GraphException e) {
			log.error("markRequest...[ERROR]: "+ e);
		    e.printStackTrace();
			return false;
		}		
	}
	
	
	
	/**
	 * Mark a provisioning task as manually "provisioned".
	 *
	 * @param log the log
	 * @param provisioningrequestid the provisioningrequestid
	 * @param actioninitiatoruniqueid the actioninitiatoruniqueid
	 * @param actioninitiatorname the actioninitiatorname
	 * @param actioninitiatoruniqueidpropertyname the actioninitiatoruniqueidpropertyname
	 * @param actioninitiatorobjecttype the actioninitiatorobjecttype
	 * @param actiontargetuniqueid the actiontargetuniqueid
	 * @param actiontargetname the actiontargetname
	 * @param actiontargetuniqueidpropertyname the actiontargetuniqueidpropertyname
	 * @param actiontargetobjecttype the actiontargetobjecttype
	 * @param hmParameters the hmparameters
	 * @return true, if successful
	 */
	public static boolean completeManualProvisioningTask(GadgetLogger log,
			String provisioningrequestid,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype,
			String actiontargetuniqueid,
			String actiontargetname,
			String actiontargetuniqueidpropertyname,
			String actiontargetobjecttype,
			HashMap<String,String> hmParameters){
		log.debug("completeManualProvisioningTask...[Datahelper]...running");
		log.info("completeManualProvisioningTask...[actioninitiatoruniqueid]: " + actioninitiatoruniqueid);
		log.info("completeManualProvisioningTask...[actioninitiatorname]: " + actioninitiatorname);
		log.info("completeManualProvisioningTask...[actiontargetuniqueid]: " + actiontargetuniqueid);
		log.info("completeManualProvisioningTask...[actiontargetname]: " + actiontargetname);
		
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		log.info("completeManualProvisioningTask...[timeStamp]: " + timeStamp);
		
		String status = "executionconfirmed";
		String prattributeprefix = "object_";
		
		QueryParameters queryParameters = new QueryParameters();
				
		String statement = "MATCH (pr:ProvisioningRequest) \r\n" + 
				"WHERE pr.globaluniqueid = " + queryParameters.addParameter("provisioningrequestid", provisioningrequestid, "pr") + "\r\n" +
				" SET   pr.taskaction = " + queryParameters.addParameter("taskaction", status, "pr") +
				", \r\n  pr.status = " + queryParameters.addParameter("executionconfirmed", status, "pr") +
				", \r\n  pr.actioninitiatorobjecttype = " + queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "pr") +
				", \r\n  pr.actioninitiatoruniqueidpropertyname = " + queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "pr") +
				", \r\n  pr.actioninitiatoruniqueid = " + queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "pr") +
				", \r\n  pr.actioninitiatorname = " + queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "pr") +
				", \r\n  pr.actiontargetobjecttype = " + queryParameters.addParameter("actiontargetobjecttype", actiontargetobjecttype, "pr") +
				", \r\n  pr.actiontargetuniqueidpropertyname = " + queryParameters.addParameter("actiontargetuniqueidpropertyname", actiontargetuniqueidpropertyname, "pr") +
				", \r\n  pr.actiontargetuniqueid = " + queryParameters.addParameter("actiontargetuniqueid", actiontargetuniqueid, "pr") +
				", \r\n  pr.actiontargetname = " + queryParameters.addParameter("actiontargetname", actiontargetname, "pr") +
				", \r\n  pr.executionconfirmedtimestamp = " + queryParameters.addParameter("timeStamp", timeStamp, "pr") +
				" \r\n " +
				"" ;
		
		//add all the variables to the update statement
  		for (Map.Entry<String, String> entry : hmParameters.entrySet())
		{
 			// Every extra attribute is written as object_<key>, so a key named "status" becomes
 			// object_status and cannot overwrite the fixed properties above. The property name is
 			// quoted with backticks in the query text.
 			String name = prattributeprefix + entry.getKey();
 			String value =  entry.getValue();
 			log.info("completeManualProvisioningTask...adding variable with name: " + name + " - value: " + value);
 			statement = statement + ", pr.`" + name.replace("`", "``") + "` = " + queryParameters.addParameter(name, value, "pr") + " \r\n ";
 		}
		
  		// The semicolon is added only after all SET items, so the attribute loop must stay before
  		// this line.
  		statement = statement + ";";
  		
  		String finalStatement = queryParameters.replacePlaceholderParameter(statement);
	    log.debug("Final statement after replacing placeholders: " + finalStatement);
		
		try {
			
			// If no request matches the id, the query still succeeds and true is returned, so true
			// does not prove that a node was updated.
			Provisioning.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
			return true;
			
		} catch (GraphException e) {
			log.error("markRequest...[ERROR]: "+ e);
		    e.printStackTrace();
			return false;
		}		
	}
	
	
	
	/**
	 * Start provisioning request.
	 *
	 * @param log the log
	 * @param systemid the systemid
	 * @param action the action
	 * @param objectlabel the object label
	 * @param objecttype the object type
	 * @param actioninitiatoruniqueid the actioninitiatoruniqueid
	 * @param actioninitiatorname the actioninitiatorname
	 * @param actioninitiatoruniqueidpropertyname the actioninitiatoruniqueidpropertyname
	 * @param actioninitiatorobjecttype the actioninitiatorobjecttype
	 * @param actiontargetuniqueid the actiontargetuniqueid
	 * @param actiontargetname the actiontargetname
	 * @param actiontargetuniqueidpropertyname the actiontargetuniqueidpropertyname
	 * @param actiontargetobjecttype the actiontargetobjecttype
	 * @param requestinitiatorobjecttype the requestinitiatorobjecttype
	 * @param requestinitiatoruniqueid the requestinitiatoruniqueid
	 * @param requestinitiatoruniqueidpropertyname the requestinitiatoruniqueidpropertyname
	 * @param requesttargetobjecttype the requesttargetobjecttype
	 * @param requesttargetuniqueid the requesttargetuniqueid
	 * @param requesttargetuniqueidpropertyname the requesttargetuniqueidpropertyname
	 * @param hmParameters the hm parameters
	 * @return the string
	 */
	public static String startProvisioningRequest(GadgetLogger log,
			String systemid,
			String action,
			String objectlabel,
			String objecttype,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype,
			String actiontargetuniqueid,
			String actiontargetname,
			String actiontargetuniqueidpropertyname,
			String actiontargetobjecttype,
			String requestinitiatorobjecttype,
			String requestinitiatoruniqueid,
			String requestinitiatoruniqueidpropertyname,
			String requesttargetobjecttype,
			String requesttargetuniqueid,
			String requesttargetuniqueidpropertyname,
			HashMap<String,String> hmParameters){
		log.debug("startProvisioningRequest...[Datahelper]...running");
		
		
		String prefix = "object_";
		Map<String, String> hmParametersWithPrefix = new HashMap<>();
		// Keys are prefixed for the stored task, while hmParameters.get("name") below still reads
		// the unprefixed key.
		hmParameters.forEach((key, value) -> hmParametersWithPrefix.put(prefix + key, value));
		
		
		String provisioningrequestglobaluniqueid = null;
		RequestedAccountTask.Status status = RequestedAccountTask.Status.OPEN;
		RequestedAccountTask.Action actionAction = RequestedAccountTask.Action.fromString(action);
		String targetnodename = requesttargetobjecttype;
		String targetnodeglobaluniqueid = requesttargetuniqueid;	
		
		// Only objecttype "Node" with objectlabel "Account" creates a task. Every other
		// combination returns null, so callers must treat null as "nothing started".
		switch(objecttype){
			case "Node":
				switch(objectlabel){
					case "Account":
						String accountglobaluniqueid = "";
						String accountname = "";
						// The account id and name are filled only when the target is identified by
						// globaluniqueid (case-insensitive); otherwise both stay empty strings.
						if("globaluniqueid".equalsIgnoreCase(requesttargetuniqueidpropertyname)){
						accountglobaluniqueid = requesttargetuniqueid;
						//get the account name for expressive reference (global uniqueid as well as name can be used to identify account for provisioning)
						accountname = getActionObjectName(requesttargetobjecttype, requesttargetuniqueidpropertyname, requesttargetuniqueid);
						}
						//Create RequestedAccountTask object and set parameters
						RequestedAccountTask requestedAccountTask = new RequestedAccountTask(UUID.randomUUID().toString(),
								UUID.randomUUID().toString(), 
								systemid, 
								actionAction, 
								status, 
								targetnodename,
								targetnodeglobaluniqueid,
								accountglobaluniqueid,
								accountname,
								null,
								hmParameters.get("name"),
								hmParametersWithPrefix
								);
						
						//Create new Requested Account Task	
						provisioningrequestglobaluniqueid = requestedAccountTask.createRequestedAccountTask(Provisioning.dacconnection.dacsystemdb().db());
						break;
						
				}
				break;
			
		}
		
		
		return provisioningrequestglobaluniqueid;
	}
	
	
	/**
	 * Gets the name of the action object. (Person name).
	 *
	 * @param actionobjecttype the actionobjecttype
	 * @param actionuniqueidpropertyname the actionuniqueidpropertyname
	 * @param actionuniqueid the actionuniqueid
	 * @return the action object name
	 */
	public static String getActionObjectName(String actionobjecttype, String actionuniqueidpropertyname, String actionuniqueid){
		String result = "";
		
		// Any null or empty argument skips the lookup and returns an empty string, the same result
		// as a failed lookup.
		if(actionobjecttype != null && !actionobjecttype.equalsIgnoreCase("")
				&& actionuniqueidpropertyname != null && !actionuniqueidpropertyname.equalsIgnoreCase("")
				&& actionuniqueid != null && !actionuniqueid.equalsIgnoreCase("")){
			try{
			//get XML with all existing properties (and values) of the given object
			XML xml = Provisioning.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(actionobjecttype, actionuniqueidpropertyname, actionuniqueid);
		
			if("Person".equalsIgnoreCase(actionobjecttype)){
				//create source namelong
				String surname = xml.getValue("surname");
				String givenname = xml.getValue("givenname");
				// Both surname and givenname must be present, otherwise the empty result is kept.
				// Example: "Doe" and "Jane" give "Doe, Jane".
				if(surname != null && !surname.isEmpty()
					&& givenname != null && !givenname.isEmpty()){
					result = surname + ", " + givenname;
				}
			}else{
				String name = xml.getValue("name");
				if(name != null && !name.isEmpty()){
					result = name;
				}
			}
		
			}catch (GraphException e) {
				e.printStackTrace();
			}	
		}
		return result;
	}

	
	/**
	 * Generates a password that complies a given regex.
	 *
	 * @param method the method (not used yet)
	 * @param length the length of the password
	 * @param regex the regex of the password has to match
	 * @return The generated password (value und success)
	 * @throws Exception 
	 */
	public static XML generatePassword(String method, String length, String regex) throws Exception{
		Gadget.log.info("generatePassword()...running");
		XML xmlPassword = new XML("password");
		Boolean success = true;
		String password = "";
		
		//check length
		int iLength = Integer.valueOf(length);
        // The length must be positive; a non-numeric value throws NumberFormatException from the
        // parse above.
        if (iLength <= 0) {
            throw new IllegalArgumentException("ERROR_WRONG_LENGTH");
        }

        // Compile the regex pattern
        Pattern pattern = Pattern.compile(regex);

        // Create a secure random generator for generating random characters
        SecureRandom random = new SecureRandom();

        // Define character sets
        String upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lowerCaseChars = "abcdefghijklmnopqrstuvwxyz";
        String numberChars = "0123456789";
        String specialChars = "!@#$%^&*()_-+=<>?/{}[]|";
        String allChars = upperCaseChars + lowerCaseChars + numberChars + specialChars;
		
        // Try generating a password 1000 times
        int maxAttempts = 1000;
        for (int attempts = 0; attempts < maxAttempts; attempts++) {
			            // Generate a random password with the specified length
            StringBuilder sbPassword = new StringBuilder(iLength);
            // One character is taken from each class first, so every candidate has an upper-case
            // letter, a lower-case letter, a digit and a special character. For lengths below 4
            // the candidate is still 4 characters long, so a regex that limits the length may
            // never match.
            sbPassword.append(upperCaseChars.charAt(random.nextInt(upperCaseChars.length())));
            sbPassword.append(lowerCaseChars.charAt(random.nextInt(lowerCaseChars.length())));
            sbPassword.append(numberChars.charAt(random.nextInt(numberChars.length())));
            sbPassword.append(specialChars.charAt(random.nextInt(specialChars.length())));
            
            // Fill the remaining characters with random characters from the combined character set
            for (int i = 4; i < iLength; i++) {
                sbPassword.append(allChars.charAt(random.nextInt(allChars.length())));
            }
            
            // Shuffle the characters randomly
            char[] cPassword = sbPassword.toString().toCharArray();
            // Shuffling moves the four guaranteed characters out of fixed leading positions.
            for (int i = 0; i < cPassword.length; i++) {
                int j = random.nextInt(cPassword.length);
                char temp = cPassword[i];
                cPassword[i] = cPassword[j];
                cPassword[j] = temp;
            }
            String generatedpassword = new String(cPassword);

            // Check if the password matches the regex
            if (pattern.matcher(generatedpassword).matches()) {
			
				try {
					//encrypt
					String encryptedpassword = Encryption.encrypt(generatedpassword, Provisioning.gdConfig.getParameter("decryptionhash"));
					xmlPassword.appendNode("value", encryptedpassword);
					xmlPassword.appendNode("success", success.toString());
					return xmlPassword;
				} catch (Exception e) { 
					//unable to encrypt password
					Gadget.log.info("generatePassword()...authenticate()...unable to encrypt password.");
					throw new Exception("ERROR_ENCRYPTING_PASSWORD");
				}
			}  
        }
        // If a password couldn't be generated in 1000 attempts, throw an exception
        Gadget.log.error("generatePassword()...unable to generate Password for regex: " + regex);
        throw new IllegalArgumentException("ERROR_GENERATING_PASSWORD");
	}
	
	
	/**
	 * Generate a unique accountname based on source name (persons name).
	 *
	 * @param systemids the system ids of the target administrative system, domains or groups
	 * @param method the naming method (GIVENNAMEFIRST, SURNAMEFIRST or RANDOMNUMBER)
	 * @param givenname the given name of the person (source account owner)
	 * @param surname the surname of the person (source account owner)
	 * @return the XML (value, success)
	 * @throws Exception the exception
	 */
	public static XML generateUniqueAccountname(String systemids, String method, String givenname, String surname) throws Exception{
		Gadget.log.info("generateUniqueAccountname()...running");
		XML xmlAccountname = new XML("accountname");
		Boolean success = true;
		String uniqueaccountname = "";
		int charcount = 1;
		int count = -1;
		
		//default method - first character of givenname + surname
		
		switch ( method ) {
		  case "GIVENNAMEFIRST":
			  // An empty givenname throws StringIndexOutOfBoundsException here and in the default
			  // branch.
			  uniqueaccountname = givenname.substring(0, charcount) + surname; 
		    break;
		  case "SURNAMEFIRST":
			  uniqueaccountname = surname + givenname.substring(0, charcount); 
		    break;
		  case "RANDOMNUMBER":
			  //generate 10 digit random id
			  uniqueaccountname = generateRandomID(10); 
			 break;
		  default :
			  uniqueaccountname = givenname.substring(0, charcount) + surname;
		    break;
		}
		Gadget.log.info("generateUniqueAccountname()...uniqueaccountname (loop #0): " + uniqueaccountname);
		// Each collision widens the given-name part by one character. Once the whole given name is
		// used, a counter is appended instead. Example: Jane Doe gives JDoe, JaDoe, ..., JaneDoe,
		// then JaneDoe0, JaneDoe1 and so on.
		while (isAccountPresentInSystems(systemids, uniqueaccountname)) {
			charcount++;
			switch ( method ) {
			  case "GIVENNAMEFIRST":
				  if(charcount <= givenname.length()){
					  uniqueaccountname = givenname.substring(0, charcount) + surname;
				  }else{
					  count++;
					  uniqueaccountname = givenname + surname + String.valueOf(count);
				  }
			    break;
			  case "SURNAMEFIRST":
				  if(charcount <= givenname.length()){
					  uniqueaccountname = surname + givenname.substring(0, charcount);
				  }else{
					  count++;
					  uniqueaccountname = surname + givenname + String.valueOf(count);
				  }
			    break;
			  case "RANDOMNUMBER":
				  //generate 10 digit random id
				  uniqueaccountname = generateRandomID(10); 
				 break;
			  default :
				  if(charcount <= givenname.length()){
					  uniqueaccountname = givenname.substring(0, charcount) + surname;
				  }else{
					  count++;
					  uniqueaccountname = givenname + surname + String.valueOf(count);
				  }
			    break;
			}
			// The loop stops after JaneDoe20 has been tried, and success is then false. The name
			// returned may still be taken. RANDOMNUMBER never increments count, so that method
			// keeps retrying until a free id is found.
			if(count > 19){
				success = false;
				break;
			}
			Gadget.log.info("generateUniqueAccountname()...uniqueaccountname (loop #" + String.valueOf(charcount-1) + "): " + uniqueaccountname);	
		}
		
		xmlAccountname.appendNode("value", uniqueaccountname);
		xmlAccountname.appendNode("success", success.toString());
		return xmlAccountname;
		
	}
	
	/**
	 * Checks if account is present in systems.
	 *
	 * @param systemids the system ids of the target administrative system, domains or groups
	 * @param uniqueaccountname the uniqueaccountname
	 * @return true, if account is present in systems
	 */
	private static boolean isAccountPresentInSystems(String systemids, String uniqueaccountname){
		Boolean found = false;
		// The system ids are separated by semicolons; a name found in any one of them counts as
		// taken.
		String[] systemid = systemids.split(";");
		for(int f=0; f<systemid.length; f++){
			//Check in database for this account
			
			//Path query
			String statement = "MATCH (a:Account {name:'" + escapeCypherString(uniqueaccountname) + "'})<-[:OWNS_ACCOUNT]-(s:System {systemid: '" + escapeCypherString(systemid[f]) + "'}) RETURN a.name AS name;";
	
			try {
				Gadget.log.debug("isAccountPresentInSystems()...statement:" + statement);
				
				//AS in the statement the alias "name" is defined, the string representing the property can also be passed...
				String accountname = Provisioning.dacconnection.dacsystemdb().db().getString(statement, "name");
				
				Gadget.log.debug("isAccountPresentInSystemss()...accountname: " + accountname);
				
				// The comparison ignores case; a lookup error in one system is printed and that
				// system counts as free.
				if(accountname != null && accountname.equalsIgnoreCase(uniqueaccountname)){
					found = true;
					break;
				}
				
			} catch (GraphException e1) {
				e1.printStackTrace();
			}
		}
		return found;
	}

	/**
	 * Escapes a value for use inside a single-quoted Cypher string literal.
	 *
	 * @param value the value
	 * @return the escaped value
	 */
	private static String escapeCypherString(String value){
		if(value == null){
			return null;
		}
		// Backslashes are escaped first, so the backslashes added for quotes are not doubled
		// again.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

    /*
     * Generates a random ID consisting only of numbers.
     *
     * @param digits the size of the generated id in digits
     * @return id consisting only of generated random numbers.
     */
    public static String generateRandomID(int digits) {
        // Digits come from java.util.Random, not SecureRandom. Leading zeros are kept, so an id of
        // 10 digits is always 10 characters long.
        Random random = new Random();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            int digit = random.nextInt(10);
            id.append(digit);
        }
        return id.toString();
    }
    
    
	/**
	 * Converts special chars with mapping from property file, that is saved in the common "resources" folder for this extension.
	 *
	 * @param strings the string list
	 * @return string list (converted ...newvalue)
	 * @throws Exception the exception
	 */
	public static XML convertSpecialChars(String[] strings) throws Exception{
		
		//Get path - need to check if the optional alternative content path exists...if yes, use this alternative content file, if not use the default one 
		
		String convertingfilename = null;
		String alternativecontentpath = null;
		
		try{
			alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
		}catch(Exception e){
			//parameter not specified, so don't try to access files in folder...
		}
				
		// A converting file in the alternative content path takes priority over the default one in
		// the resource path, but only if that file exists.
		if(alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")){
			if (!alternativecontentpath.endsWith(File.separator)) {
				alternativecontentpath = alternativecontentpath + File.separator;
			}
			if(new File(alternativecontentpath + "convertings.properties").exists()){
				convertingfilename = alternativecontentpath + "convertings.properties";
			}
		}
		
		if(convertingfilename == null){
			convertingfilename = Provisioning.resourcepath + "convertings.properties";
		}
		
		if(!new File(convertingfilename).exists()){
			throw new Exception("ERROR_CONVERTINGFILE_NOTEXISTS");			
		}
		
		//load the PROPERTY file		  
		Properties prop = new Properties();
		try {
			InputStream input = new FileInputStream(convertingfilename);
			// load the properties file
			prop.load(input);
			// Close resources
			input.close();
		} catch (IOException e) {
			throw new Exception("ERROR_READING_CONVERTINGFILE");
		}

		XML xmlStrings = new XML("strings");
		Boolean success = true;
		String missingchars = "";
		for (int i = 0; i < strings.length; i++) {
		    String string = strings[i];
		    if (string != null && !string.equalsIgnoreCase("")) {
		        XML xmlString = new XML("string" + i);
		        xmlString.appendNode("oldvalue", string);
		        Boolean found = true;
		        String newstring = "";
		        
		        char[] chars = string.toCharArray();
		        for (int j = 0; j < chars.length; j++){
		            // Only characters outside Basic Latin are looked up. Keys in the properties
		            // file are octal code points; for example ä (U+00E4) is looked up as key 344.
		            if (!Character.UnicodeBlock.of(chars[j]).toString().equals("BASIC_LATIN")) {
		                char thischar = chars[j];
		                // For a surrogate pair, the high half looks up the full code point, while
		                // the low half that follows is looked up on its own as well.
		                int codePoint = Character.codePointAt(chars, j); // code point at position j (combines a surrogate pair starting here)
		                String schar = Character.valueOf(thischar).toString();
		                String newchar = prop.getProperty(Integer.toOctalString(codePoint));
		                if (newchar == null) {
		                    found = false;
		                    Gadget.log.error("convertSpecialChars()...replaceSpecialChars...no mapping for: " + schar + " [Octet Unicode #: " + Integer.toOctalString(codePoint) + "] found!");
		                    missingchars = missingchars + schar + "(" + Integer.toOctalString(codePoint) + ");";
		                } else {
		                    Gadget.log.debug("convertSpecialChars()...[Octet Unicode #: " + Integer.toOctalString(codePoint) + "] --> " + newchar);
		                    newstring = newstring + newchar;
		                }
		            } else {
		                newstring = newstring + chars[j];
		            }
		        }
		        // A string with any unmapped character gets no newvalue, and success becomes false
		        // for the whole result.
		        if (found) {
		            xmlString.appendNode("newvalue", newstring);
		        } else {
		            success = false;
		        }
		        xmlStrings.appendXML(xmlString);
		    }
		}

		if (!success) {
		    // The trailing ';' is removed; missingchars cannot be empty here, because success is
		    // false only after at least one entry has been appended.
		    xmlStrings.appendNode("missingcharconvertings", missingchars.substring(0, missingchars.length() - 1));
		}
		xmlStrings.appendNode("success", success.toString());
		return xmlStrings;
	}

}
