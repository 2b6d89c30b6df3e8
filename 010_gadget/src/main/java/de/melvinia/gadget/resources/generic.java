package de.melvinia.gadget.resources;

import de.melvinia.gadget.CustomDataHelper;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.xml.XML;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of generic REST interface resource implementation class.<br>
 * 
 * Supported Resourceviews (get):	    getdatafromfile<br>
 * Supported Resourceviews (update):	convertspecialchars, generatepassword<br>
 *
 */


public class generic implements GadgetResource {

	// Get logger for this class.
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	/**
	 * Only getdatafromfile is handled, and other resourceviews leave the response untouched.
	 * filename is passed to DataHelper even when absent, and any exception becomes the error text.
	 */
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Get resourceview if given.
		String action = gdRequest.getResourceview();
		gdRequest.log.debug("...action: " + action);
		
		// Processing the different actions.
		if (action.equalsIgnoreCase("getdatafromfile")) {
			
			String filename = gdRequest.getParameter("filename"); 
			try {
				
				// Get data from file.
				XML xmlData = DataHelper.getDataFromFile(filename);
				gdResponse.appendXML(xmlData);
				
			}catch (Exception e) {
				
				gdResponse.setError(e.getLocalizedMessage());
				
			}
			
		}
			
	}
	
	
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// No REST interface is defined for this resources at the moment...
		
	}
	
	
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// Get resourceview if set.
		String action = gdRequest.getResourceview();
		gdRequest.log.debug("...action: " + action);
		
		// Map string to default ascii.
		if (action.equalsIgnoreCase("convertspecialchars")) {
			
			// Get relevant data from variables, so read only the number 0-4 variables.
			String string0  = gdRequest.getVariable("string0");
			String string1  = gdRequest.getVariable("string1");
			String string2  = gdRequest.getVariable("string2");
			String string3  = gdRequest.getVariable("string3");
			String string4  = gdRequest.getVariable("string4");
			
			// Exactly five slots. Variables after string4 are ignored, and absent ones stay null
			// in the array handed to DataHelper.
			String strings[] = new String[5];
			strings[0] = string0;
			strings[1] = string1;
			strings[2] = string2;
			strings[3] = string3;
			strings[4] = string4;
			
			try {
				
				// Convert strings.
				XML xmlStrings = DataHelper.convertSpecialChars(strings);
				
				// Append converted strings or error in results.
				String success = xmlStrings.getValue("success");
				if (success.equalsIgnoreCase("true")) {
					gdResponse.appendXML(xmlStrings);
				} else {
					// The error carries the unmapped characters that DataHelper reports under
					// missingcharconvertings.
					gdResponse.setError("ERROR_NO_MAPPING", "missingcharconvertings", xmlStrings.getValue("missingcharconvertings"));
				}
				
			}catch (Exception e) {
				gdResponse.setError(e.getLocalizedMessage());
			}
			
		}
			
		// Generate a password.
		if (action.equalsIgnoreCase("generatepassword")) {
			
			// Get parameters.
			try{
				String classname = gdRequest.getParameter("classname");
				String method = gdRequest.getParameter("method");
				
				// Get length and regular expression from variables.
				String length  = gdRequest.getVariable("length");
				gdRequest.log.debug("...length: " + length);
				
				String regex  = gdRequest.getVariable("regex");
				// Both checks run on the raw, still encoded value before it is decoded.
				if (length == null || length.equalsIgnoreCase("")) {
					throw new Exception("ERROR_MISSING_LENGTH");
				}
				if (regex == null || regex.equalsIgnoreCase("")) {
					throw new Exception("ERROR_MISSING_REGEX");
				}
							    	
				// Regex is sent as base64 encoded string.
				gdRequest.log.debug("...encoded regex: " + regex); 
			    // The basic Base64 decoder rejects URL-safe characters and line breaks with
			    // IllegalArgumentException, which the first catch below handles.
			    byte[] decodedBytes = Base64.getDecoder().decode(regex);
			    regex =  new String(decodedBytes, StandardCharsets.UTF_8);
			    gdRequest.log.debug("...regex: " + regex); 
				
				// Custom generate password via method call.
				if (classname != null && !classname.equalsIgnoreCase("")) {
					
					// Use reflection to call the method.
					XML xmlPassword = null;
					Class<?> cls = null;
					try {
						// Follows the same loading rules as in account: initialisation waits until
						// construction, the type must be a CustomDataHelper, a public no-argument
						// constructor is required, and the method must be declared on the class
						// itself.
						cls = Class.forName(classname, false, generic.class.getClassLoader());
						if (!CustomDataHelper.class.isAssignableFrom(cls)) {
							throw new ClassNotFoundException(classname);
						}
						CustomDataHelper thiscustomdatahelper = (CustomDataHelper) cls.getConstructor().newInstance();
						
						// Call the method from the CustomDataHelper class. Use the passed method parameter.
						Method thisMethod = thiscustomdatahelper.getClass().getDeclaredMethod("generatepassword", String.class, String.class, String.class);
						
						// Length is passed as string for the call.
						Object ret = thisMethod.invoke(thiscustomdatahelper, method, length, regex);
						
						// Get password as XML.
						xmlPassword = (XML) ret;
						
						// Append password or exception in results.
						String success = xmlPassword.getValue("success");
						if (success.equalsIgnoreCase("true")) {
							gdResponse.appendXML(xmlPassword);
						} else {
							gdResponse.setError("ERROR_GENERATION_FAILED");
						}
						
					// Handle exceptions and return proper error message.
					} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
						e.printStackTrace();
						gdResponse.setError("ERROR_METHOD_INVOCATION");
					}
					
				// Default Gadget method.
				} else {
					
					// length is not parsed here and is passed on as the received String.
					XML xmlPassword = DataHelper.generatePassword(method, length, regex);
					
					// Append password or exception in results.
					String success = xmlPassword.getValue("success");
					if (success.equalsIgnoreCase("true")) {
						gdResponse.appendXML(xmlPassword);
					} else {
						gdResponse.setError("ERROR_GENERATION_FAILED");
					}
					
				}
				
			} catch (IllegalArgumentException e) {
				gdRequest.log.error("Error generating password: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
			} catch (Exception e) {
				gdRequest.log.error("Unexpected error: " + e.getMessage());
				gdResponse.setError(e.getLocalizedMessage());
			}
			
		}
		
	}
	

	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// No REST interface is defined for this resources at the moment...
		
	}
	
}
