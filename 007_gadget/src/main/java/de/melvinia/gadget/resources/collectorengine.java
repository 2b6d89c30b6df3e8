/*
 * Serves the collector engine's own API resource: get returns either the stored configuration or a
 * small status block, and update writes engine configuration parameters back and saves them. Both
 * directions go through the shared static CollectorEngine.gdConfig, so values stored by update are
 * what a later get of the configuration view returns. The request's resource view, compared
 * case-insensitively, selects the branch; create and delete do nothing.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.CollectorEngine;
import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class collectorengine implements GadgetResource{

	/**
	 * Logs under the gadget-wide name Gadget.NAME, so these entries share a logger with other
	 * classes that use that name.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);	
	
	@Override
	public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
	}

	@Override
	public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
	}

	@Override
	public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Each view is tested separately; a view other than configuration or status leaves the
		// response without content.
		String action = gdRequest.getResourceview();
		
		if(action.equalsIgnoreCase("configuration")) {
			// The stored configuration XML is wrapped in a response element before it is appended
			// to the reply.
			XML xmlResponse = new XML("response");
			xmlResponse.appendXML(CollectorEngine.gdConfig.getStoredConfigXML());
			gdResponse.appendXML(xmlResponse);
		}
		
		if(action.equalsIgnoreCase("status")) {
			XML xmlResponse = new XML("response");
			XML xmlStatus = new XML("status");
			// The version is a fixed string, not read from configuration; platform and initsuccess
			// come from static fields on Gadget.
			xmlStatus.appendNode("version", "213");
			xmlStatus.appendNode("platform", Gadget.PLATFORM);
			xmlStatus.appendNode("initsuccess", Gadget.statuscode);
			xmlResponse.appendXML(xmlStatus);
			gdResponse.appendXML(xmlResponse);
		}
		
	}

	@Override
	/**
	 * Methods for configuration handling
	 */
	public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// Handles two views: configuration stores engine parameters and update only logs a
		// version; any other view sets neither success nor error.
		String action = gdRequest.getResourceview();
		
		/**
		 * Update collectorengine parameters in the stored configuration
		 */
		if(action.equalsIgnoreCase("configuration")) {
			Boolean success = false;
			// Each variable is logged as it is read, except the decryption hash and both
			// passwords, which appear only as asterisks.
			String id = gdRequest.getVariable("id");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...id: " + id);
			
			String workpath = gdRequest.getVariable("workpath");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...workpath: " + workpath);
			
			String loglevel = gdRequest.getVariable("loglevel");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...loglevel: " + loglevel);	
			
			String decryptionhash = gdRequest.getVariable("decryptionhash");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...decryptionhash: ********");
			
			String systemdbhost = gdRequest.getVariable("systemdbhost");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...systemdbhost: " + systemdbhost);
			
			String systemdbport = gdRequest.getVariable("systemdbport");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...systemdbport: " + systemdbport);
			
			String systemdbuser = gdRequest.getVariable("systemdbuser");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...systemdbuser: " + systemdbuser);
			
			String systemdbpassword = gdRequest.getVariable("systemdbpassword");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...systemdbpassword: ********");
			
			String historydbhost = gdRequest.getVariable("historydbhost");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...historydbhost: " + historydbhost);
			
			String historydbport = gdRequest.getVariable("historydbport");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...historydbport: " + historydbport);
			
			String historydbuser = gdRequest.getVariable("historydbuser");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...historydbuser: " + historydbuser);
			
			String historydbpassword = gdRequest.getVariable("historydbpassword");
			log.info("api." + this.getClass().getSimpleName() + ".configuration()...historydbpassword: ********");
	
			try {
				// Parameters go into two sections: loglevel and decryptionhash into base, all
				// others into engine.
				CollectorEngine.gdConfig.setParameter("engineid", id, "engine");
				CollectorEngine.gdConfig.setParameter("workpath", workpath, "engine");
				// toUpperCase throws when loglevel is missing, which lands in the catch and
				// produces an error reply.
				CollectorEngine.gdConfig.setParameter("loglevel", loglevel.toUpperCase(), "base");
				// Must stay before both password lines, because they read decryptionhash back from
				// the configuration as their key; moved later, they would use the previously
				// stored hash.
				CollectorEngine.gdConfig.setParameter("decryptionhash", decryptionhash, "base");
				CollectorEngine.gdConfig.setParameter("systemdbhost", systemdbhost, "engine");
				CollectorEngine.gdConfig.setParameter("systemdbport", systemdbport, "engine");
				CollectorEngine.gdConfig.setParameter("systemdbuser", systemdbuser, "engine");
				CollectorEngine.gdConfig.setParameter("systemdbpassword", Encryption.encrypt(systemdbpassword, CollectorEngine.gdConfig.getParameter("decryptionhash")), "engine");
				CollectorEngine.gdConfig.setParameter("historydbhost", historydbhost, "engine");
				CollectorEngine.gdConfig.setParameter("historydbport", historydbport, "engine");
				CollectorEngine.gdConfig.setParameter("historydbuser", historydbuser, "engine");
				CollectorEngine.gdConfig.setParameter("historydbpassword", Encryption.encrypt(historydbpassword, CollectorEngine.gdConfig.getParameter("decryptionhash")), "engine");
				// Saving happens only after every parameter was set; if an earlier call throws,
				// saving is skipped and the catch does not undo parameters already set.
				CollectorEngine.gdConfig.saveConfigXML();
				
				success = true;
				
			} catch (Exception e) {
				// The failure goes to standard error, not the logger, and the client receives only
				// a generic error.
				e.printStackTrace();
				success = false;
			}
			
			if(success) { gdResponse.setSuccess(); }	
			else { gdResponse.setError(); }
		}
		
		if(action.equalsIgnoreCase("update")) {
			Boolean success = false;
			String version = gdRequest.getVariable("version");
			log.info("api." + this.getClass().getSimpleName() + ".update()...version: " + version);
			
			//The requested version is only logged; the request is always answered with success
			
			success = true;
			if(success) { gdResponse.setSuccess(); }	
			else { gdResponse.setError(); }
		}	
	}
}
