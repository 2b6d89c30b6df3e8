/*
 * Sends a templated mail for a workflow task; only update does any work, and get, create and
 * delete are empty. It checks the task and process ids, then finds the recipient's address and
 * locale in the graph database. Next it applies any override addresses and builds an XML data node
 * from the recipient, the process instance and decrypted properties. Finally it hands everything
 * to Requests.mailhelper, either as plain mail or with a PDF. Lookup errors are swallowed, so the
 * address and locale may stay empty strings.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Requests;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.security.SecureRandom;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resource handler whose result is reported only through GadgetResponse calls; it keeps no
 * per-request state in fields.
 */
public class mail implements GadgetResource {

	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// not implemented !
	}

	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// not implemented !		
	}

	@Override
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// The resource view selects the send mode ("send" or "sendwithpdf") and the resource id is
		// the task id; both come from the request path.
		String action = gdRequest.getResourceview();
		String taskid = gdRequest.getResourceid();
		// Stays false unless a mail helper call runs and reports success.
		Boolean success = false;
		
		gdRequest.log.debug("...taskid: " + taskid);
		
		// Rejects a missing or empty task id before any lookup or database access.
		if ( taskid == null || taskid.equalsIgnoreCase("")) {

			gdResponse.setError("ERROR_MAILID_MISSING");			
			
		} else {

			String processid = gdRequest.getVariable("processid");
			
			if ( processid == null || processid.equalsIgnoreCase("")) {
			
				gdResponse.setError("ERROR_PROCESSID_MISSING");
			
			} else {
				
				// Collects all template data under a "data" root: recipient node, address and
				// locale, process instance, and decrypted properties, in that order.
				XML xmlData = new XML("data");
				// Selects how the recipient is resolved; null or any unlisted value leaves address
				// and locale empty unless the alternative variables below supply them.
				String receipient = gdRequest.getParameter("receipient");
				String receipientmail ="";
				String receipientlocale ="";
				XML xmlReceipient = null;
				
				// determine the mail address that should be used as target
				
				if ( receipient != null && receipient.equalsIgnoreCase("processinitiator")) {
					
					String processinitiatorobjecttype = gdRequest.getVariable("processinitiatorobjecttype");
					gdRequest.log.debug("...processinitiatorobjecttype: " + processinitiatorobjecttype);
					String processinitiatoruniqueidpropertyname = gdRequest.getVariable("processinitiatoruniqueidpropertyname");
					gdRequest.log.debug("...processinitiatoruniqueidpropertyname: " + processinitiatoruniqueidpropertyname);
					String processinitiatoruniqueid = gdRequest.getVariable("processinitiatoruniqueid");
					gdRequest.log.debug("...processinitiatoruniqueid: " + processinitiatoruniqueid);

					// must always point to a person object (if it is a user account, we need to get the person object first)  
					String personglobaluniqueid = DataHelper.getPersonglobaluniqueidFromAccountglobaluniqueid(processinitiatoruniqueid);
					
					// Any exception here is ignored, so address and locale keep the values
					// assigned before the throw.
					try {
						xmlReceipient = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", personglobaluniqueid);
						receipientlocale = xmlReceipient.getValue("language");
						// Falls back to "en" when the person node has no language value.
						if ( receipientlocale == null || receipientlocale.equalsIgnoreCase("")) receipientlocale = "en";
						receipientmail = xmlReceipient.getValue("mail");
					} catch (GraphException e) {
						// ignored
					} catch (Exception e) {
						// ignored
					}
					
				} else if ( receipient != null && receipient.equalsIgnoreCase("processtarget")) {
					
					String processtargetobjecttype = gdRequest.getVariable("processtargetobjecttype");
					gdRequest.log.debug("...processtargetobjecttype: " + processtargetobjecttype);
					String processtargetuniqueidpropertyname = gdRequest.getVariable("processtargetuniqueidpropertyname");
					gdRequest.log.debug("...processtargetuniqueidpropertyname: " + processtargetuniqueidpropertyname);
					String processtargetuniqueid = gdRequest.getVariable("processtargetuniqueid");
					gdRequest.log.debug("...processtargetuniqueid: " + processtargetuniqueid);

				} else if ( receipient != null && receipient.equalsIgnoreCase("object")) {
					
					String objecttype = gdRequest.getVariable("objecttype");
					gdRequest.log.debug("...objecttype: " + objecttype);
					String objectuniqueidpropertyname = gdRequest.getVariable("objectuniqueidpropertyname");
					gdRequest.log.debug("...objectuniqueidpropertyname: " + objectuniqueidpropertyname);
					String objectuniqueid = gdRequest.getVariable("objectuniqueid");
					gdRequest.log.debug("...objectuniqueid: " + objectuniqueid);

					try {
						// Generic lookup where node label, property name and property value all
						// come from process variables.
						xmlReceipient = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(objecttype, objectuniqueidpropertyname, objectuniqueid);
						receipientlocale = xmlReceipient.getValue("language");
						if ( receipientlocale == null || receipientlocale.equalsIgnoreCase("")) receipientlocale = "en";
						receipientmail = xmlReceipient.getValue("mail");
					} catch (GraphException e) {
						// ignored
					} catch (Exception e) {
						// ignored
					}

				}				
				
				// override receipientmail with target address from process
				String tempmail = gdRequest.getVariable("alternativemail");
				// Applied after the lookup, so a non-empty alternativemail always replaces the
				// resolved address.
				if ( tempmail != null && !tempmail.equalsIgnoreCase("") ) receipientmail = tempmail;
				
				// override receipientlocale with target locale from process
				String templocale = gdRequest.getVariable("alternativelanguage");
				// Likewise, a non-empty alternativelanguage replaces the resolved or default
				// locale.
				if ( templocale != null && !templocale.equalsIgnoreCase("") ) receipientlocale = templocale;
				
				gdRequest.log.debug("...receipientmail: " + receipientmail);
				gdRequest.log.debug("...receipientlocale: " + receipientlocale);
				
				// use info to send copy to this address
				String ccmail = null;
				String tempcc = gdRequest.getVariable("cc");
				// Only non-empty values are used; otherwise ccmail stays null when passed to the
				// mail helper.
				if ( tempcc != null && !tempcc.equalsIgnoreCase("") ) {
					ccmail = tempcc;
					gdRequest.log.debug("...ccmail: " + ccmail);
				}

				// use info to send bcc to this address
				String bccmail = null;
				String tempbcc = gdRequest.getVariable("bcc");
				if ( tempbcc != null && !tempbcc.equalsIgnoreCase("") ) {
					bccmail = tempbcc;
					gdRequest.log.debug("...bccmail: " + bccmail);
				}
				
				// add the receipient node to the data node
				xmlData.appendXML(xmlReceipient);
				
				// add receipient address and locale to the data node
				xmlData.appendNode("receipientmail", receipientmail);
				xmlData.appendNode("receipientlocale", receipientlocale);

				// recreating the process id from the transmitted uniqueid
				if ( processid.toLowerCase().startsWith("cn=")) {
					// Strips a distinguished-name prefix, matched case-insensitively. Example:
					// "cn=4711,ou=x" becomes "4711,ou=x", the comma sits at index 4, giving
					// "4711". Values without the prefix pass unchanged, and with no comma
					// everything after the prefix is kept.
					processid = processid.substring(3);
					int firstcolumn = processid.indexOf(",");
					if ( firstcolumn > 0 ) {
						processid = processid.substring(0, firstcolumn);				
					}					
				}
				gdRequest.log.debug("...processid: " + processid);
				
				// determining the processinstance data and appending it to the data node
				String processinstanceid = gdRequest.getVariable("processinstanceid");
				gdRequest.log.debug("...processinstanceid: " + processinstanceid);
				
				// The ProcessInstance node is appended only when an id is given; lookup failures
				// are silently skipped.
				if ( processinstanceid != null && !processinstanceid.equalsIgnoreCase("")) {
					try {
						xmlData.appendXML(Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("ProcessInstance", "processinstanceid", processinstanceid));						
					} catch (GraphException e) {
						// ignored
					} catch (Exception e) {
						// ignored
					}
				}
				
				// checking the encrypted properties
				
				String encryptedproperties = gdRequest.getVariable("encryptedproperties");
				gdRequest.log.debug("...encryptedproperties: " + encryptedproperties);
				
				if ( encryptedproperties != null && !encryptedproperties.equalsIgnoreCase("")) {
					
					XML xmlProperties = new XML("decryptedproperties");
					
					// Comma-separated element names; each is searched as "//name" across
					// everything appended to xmlData so far.
					String[] properties = encryptedproperties.split(",");
					
					for (int i = 0; i < properties.length; i++) {
						
						gdRequest.log.debug("...searching for encrypted property: " + properties[i]);
						// check every property xml from the xmldata and check for the value
						List<XML> lNodes = xmlData.findNodesByXPath("//" + properties[i]);
						// Every matching node is decrypted separately, so two matches produce two
						// "name_decrypted" siblings; a failed decryption is logged and that node
						// skipped.
						for (int l = 0; l < lNodes.size(); l++) {
							String value = lNodes.get(l).getText();
							try {
								gdRequest.log.debug("...found property -> adding to XML.");
								// decrypt the value based on key from config file
								String decryptedvalue = Encryption.decrypt(value, Requests.gdConfig.getParameter("decryptionhash"));
								// add the child node under the property name
								xmlProperties.appendNode(properties[i] + "_decrypted", decryptedvalue);
							} catch (Exception e) {
								gdRequest.log.error("...error encrypting property", e );
							}
						}
						
					}
					// Appended only after the search loop, so the decrypted nodes are never
					// themselves matched by later XPath searches.
					xmlData.appendXML(xmlProperties);
				}
				
				// Mail versenden
				gdRequest.log.debug("...using processid: " + processid);
				gdRequest.log.debug("...using taskid: " + taskid);
								
				// Any view other than "send" or "sendwithpdf" sends nothing and sets neither
				// success nor error.
				if ( action != null && action.equalsIgnoreCase("send") ) {
					
					try {
						// The locale is uppercased for the helper, e.g. "de" becomes "DE".
						success = Requests.mailhelper.sendMail(processid, taskid, receipientmail, ccmail, bccmail, receipientlocale.toUpperCase(), xmlData );
						if ( success ) { 
							gdResponse.setSuccess();
						} else {
							gdResponse.setError("ERROR_SEND_MAIL");	
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception message is returned to the caller as the error text.
						gdResponse.setError(e.getLocalizedMessage());
					}
					
				} else if ( action != null && action.equalsIgnoreCase("sendwithpdf") ) {

					// determine PDF parameters
					String pdftemplate = gdRequest.getVariable("pdftemplate");
					String pdfname = gdRequest.getVariable("pdfname");
					String pdfprotect = gdRequest.getVariable("pdfprotect");
					String pdfpin = null;
					// adding the pdfpin, if protection is requested
					if ( pdfprotect != null && pdfprotect.equalsIgnoreCase("true")) {
						String pdfpinlength = gdRequest.getVariable("pdfpinlength");
						try {
							// A null or non-numeric pdfpinlength throws NumberFormatException,
							// which ends the request with that message before any mail is sent.
							Integer iPinlength = Integer.valueOf(pdfpinlength);
							pdfpin = generatePIN(iPinlength);
						} catch (NumberFormatException e) {
							gdResponse.setError(e.getLocalizedMessage());
							return;
						}
					}
					
					try {
						success = Requests.mailhelper.sendMailWithPDF(processid, taskid, pdftemplate, pdfname, pdfprotect, pdfpin, receipientmail, ccmail, bccmail, receipientlocale.toUpperCase(), xmlData );
						if ( success ) {
							// On success the PIN value, which is null when unprotected, is
							// returned to the caller in a "pin" node alongside the success flag.
							XML xml = new XML("pin");
							xml.appendNode("value", pdfpin);
							xml.appendNode("success", "true");
							gdResponse.appendXML(xml);
							gdResponse.setSuccess();
						} else {
							gdResponse.setError("ERROR_SEND_MAILWITHPDF");	
						}
					} catch (Exception e) {
						e.printStackTrace();
						gdResponse.setError(e.getLocalizedMessage());
					}

				}
				
			}
			
		}	
		
	}
	
	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// not implemented !		
	}

	/**
	 * Builds a string of Length random digits using SecureRandom; a length of zero or less returns
	 * "".
	 */
	private static String generatePIN(int Length)
      {
      char[] Ziffern = {'1','2','3','4','5','6','7','8','9','0'};

      SecureRandom random = new SecureRandom();
      StringBuffer pin = new StringBuffer();
      for (int i=0;i<Length;i++)
         {
         // nextInt(10) gives an index from 0 to 9, so each digit is equally likely and a leading
         // zero can occur; the PIN must be kept as a string.
         pin.append(Ziffern[random.nextInt(Ziffern.length)]);
         }
      return pin.toString();
      }

	
}
