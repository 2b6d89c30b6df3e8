/*
 * Reads and writes the portal's shared configuration, held in Portal.gdConfig. The get method
 * answers the 'configuration' view with the stored configuration XML. It answers the 'status' view
 * with version, platform and init status, each wrapped in a 'response' element appended to the
 * response. The update method, on the 'configuration' view, copies request variables into named
 * sections of that configuration, stores the system database password encrypted, saves, and marks
 * the response as success or error. The create and delete methods do nothing.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Portal;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Portal Resource to configure/register/modify the portal<br>
 */
public class portal implements GadgetResource {
	/**
	 * Logger is obtained by Gadget.NAME, not by this class, so entries share that logger's
	 * category.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	public void create (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	   
	}
	
	public void delete (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	   
	}
	
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// The resource view picks the branch, compared case-insensitively; a view matching neither
		// branch leaves the response untouched.
		String action = gdRequest.getResourceview();

		if (action.equalsIgnoreCase("configuration")) {
			XML xmlResponse = new XML("response");
            // Embeds the whole stored configuration document below the new 'response' root.
            xmlResponse.appendXML(Portal.gdConfig.getStoredConfigXML());
			gdResponse.appendXML(xmlResponse);
		}
		
		if (action.equalsIgnoreCase("status")) {
			XML xmlResponse = new XML("response");
			XML xmlStatus = new XML("status");
			xmlStatus.appendNode("version",Gadget.VERSION);
			xmlStatus.appendNode("platform",Gadget.PLATFORM);
			// Reports Gadget.statuscode as the initsuccess value.
			xmlStatus.appendNode("initsuccess",Gadget.statuscode);
			xmlResponse.appendXML(xmlStatus);
			gdResponse.appendXML(xmlResponse);
		}		
		
	}
	
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
	  String action = gdRequest.getResourceview();

	  if (action.equalsIgnoreCase("configuration")) {
		
			// Turns true only when every setParameter call and the save finish without an
			// exception.
			Boolean success = false;
			
			String id = gdRequest.getVariable("portalid");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...portalid: " + id);
			gdRequest.getVariable("loglevel");
			
			String decryptionhash = gdRequest.getVariable("decryptionhash");
			// Secrets are logged as a fixed mask, while the other values are logged as received.
			log.info("api."+this.getClass().getSimpleName()+".configuration()...decryptionhash: ********"); 
			String systemdbhost = gdRequest.getVariable("systemdbhost");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...systemdbhost: " + systemdbhost); 
			String systemdbport = gdRequest.getVariable("systemdbport");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...systemdbport: " + systemdbport); 
			String systemdbuser = gdRequest.getVariable("systemdbuser");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...systemdbuser: " + systemdbuser); 
			String systemdbpassword = gdRequest.getVariable("systemdbpassword");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...systemdbpassword: ********"); 
			String automaticcreate = gdRequest.getVariable("automaticcreate");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...automaticcreate: " + automaticcreate); 
			String automaticupdate = gdRequest.getVariable("automaticupdate");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...automaticupdate: " + automaticupdate); 
			String alternativecontentpath = gdRequest.getVariable("alternativecontentpath");
			log.info("api."+this.getClass().getSimpleName()+".configuration()...alternativecontentpath: " + alternativecontentpath);  
			
			try {
				
				// The third argument names the configuration section each value goes to: general,
				// base, systemdb or database.
				Portal.gdConfig.setParameter("portalid", id, "general");
				Portal.gdConfig.setParameter("decryptionhash", decryptionhash, "base");
				Portal.gdConfig.setParameter("alternativecontentpath", alternativecontentpath, "base");
				
				Portal.gdConfig.setParameter("systemdbhost", systemdbhost, "systemdb");
				Portal.gdConfig.setParameter("systemdbport", systemdbport, "systemdb");
				Portal.gdConfig.setParameter("systemdbuser", systemdbuser, "systemdb");
				// The hash is read back from the configuration, so this must run after
				// decryptionhash is set above; the password is then encrypted with the hash sent
				// in this same request.
				Portal.gdConfig.setParameter("systemdbpassword", Encryption.encrypt(systemdbpassword, Portal.gdConfig.getParameter("decryptionhash")), "systemdb");

				Portal.gdConfig.setParameter("automaticcreate", automaticcreate, "database");
				Portal.gdConfig.setParameter("automaticupdate", automaticupdate, "database");
				
				
				// Persisting happens only after all parameters were set; an exception in any
				// earlier step skips the save.
				Portal.gdConfig.saveConfigXML();
				success = true;
			}
			catch (Exception e) {
			  // The stack trace is printed rather than logged, and the failure becomes an error
			  // response below.
			  e.printStackTrace();
				success = false;
			}			
			
			if (success) {
				gdResponse.setSuccess();
			}
			else {
				gdResponse.setError();
			}
			
		}  
		
	}	

}
