package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Gadget page handlers that read request parameters, call the collector engine to modify
 * or query relation collections, whitelists, blacklists and skip properties, and return
 * the results as XML or messages.
 */
public class command implements GadgetPage {

	public void modifyScriptRelationCollection(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		Boolean success = false;
		
		String message = "";
		
		String collectorengineid = "1";
		
		String relationcollectionid = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);
		String existscriptfile = gdRequest.getParameter("existscriptfile");
		gdRequest.log.info("...existscriptfile: " + existscriptfile);
		String rp_param1 = gdRequest.getParameter("rp_param1");
		gdRequest.log.info("...rp_param1: " + rp_param1);
		String rp_param2 = gdRequest.getParameter("rp_param2");
		gdRequest.log.info("...rp_param2: " + rp_param2);
		String rp_param3 = gdRequest.getParameter("rp_param3");
		gdRequest.log.info("...rp_param3: " + rp_param3);
		String rp_param4 = gdRequest.getParameter("rp_param4");
		gdRequest.log.info("...rp_param4: " + rp_param4);
		String rp_param5 = gdRequest.getParameter("rp_param5");
		gdRequest.log.info("...rp_param5: " + rp_param5);
		String rp_param6 = gdRequest.getParameter("rp_param6");
		gdRequest.log.info("...rp_param6: " + rp_param6);
		String rp_param7 = gdRequest.getParameter("rp_param7");
		gdRequest.log.info("...rp_param7: " + rp_param7);
		String rp_param8 = gdRequest.getParameter("rp_param8");
		gdRequest.log.info("...rp_param8: " + rp_param8);
		String rp_param9 = gdRequest.getParameter("rp_param9");
		gdRequest.log.info("...rp_param9: " + rp_param9);
		String rp_param10 = gdRequest.getParameter("rp_param10");
		gdRequest.log.info("...rp_param10: " + rp_param10);
		String rp_param11 = gdRequest.getParameter("rp_param11");
		gdRequest.log.info("...rp_param11: " + rp_param11);
		String rp_param12 = gdRequest.getParameter("rp_param12");
		gdRequest.log.info("...rp_param12: " + rp_param12);
		String rp_param13 = gdRequest.getParameter("rp_param13");
		gdRequest.log.info("...rp_param13: " + rp_param13);
		String rp_param14 = gdRequest.getParameter("rp_param14");
		gdRequest.log.info("...rp_param14: " + rp_param14);
		String rp_param15 = gdRequest.getParameter("rp_param15");
		gdRequest.log.info("...rp_param15: " + rp_param15);
		
		String rp_pwparam1 = gdRequest.getParameter("rp_pwparam1");
		if (rp_pwparam1 != null)
			gdRequest.log.info("...rp_pwparam1 successfully read.");
		String rp_pwparam1_old = gdRequest.getParameter("rp_pwparam1-old");
		if (rp_pwparam1_old != null)
			gdRequest.log.info("...rp_pwparam1_old successfully read.");
		if (rp_pwparam1 != null && !rp_pwparam1.equalsIgnoreCase("")) 
			try { rp_pwparam1 = Encryption.encrypt(rp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam1 = rp_pwparam1_old;
		String rp_pwparam2 = gdRequest.getParameter("rp_pwparam2");
		if (rp_pwparam2 != null)
			gdRequest.log.info("...rp_pwparam2 successfully read.");
		String rp_pwparam2_old = gdRequest.getParameter("rp_pwparam2-old");
		if (rp_pwparam2_old != null)
			gdRequest.log.info("...rp_pwparam2_old successfully read.");
		if (rp_pwparam2 != null && !rp_pwparam2.equalsIgnoreCase("")) 
			try { rp_pwparam2 = Encryption.encrypt(rp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam2 = rp_pwparam2_old;
		String rp_pwparam3 = gdRequest.getParameter("rp_pwparam3");
		if (rp_pwparam3 != null)
			gdRequest.log.info("...rp_pwparam3 successfully read.");
		String rp_pwparam3_old = gdRequest.getParameter("rp_pwparam3-old");
		if (rp_pwparam3_old != null)
			gdRequest.log.info("...rp_pwparam3_old successfully read.");
		if (rp_pwparam3 != null && !rp_pwparam3.equalsIgnoreCase("")) 
			try { rp_pwparam3 = Encryption.encrypt(rp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam3 = rp_pwparam3_old;
		String rp_pwparam4 = gdRequest.getParameter("rp_pwparam4");
		if (rp_pwparam4 != null)
			gdRequest.log.info("...rp_pwparam4 successfully read.");
		String rp_pwparam4_old = gdRequest.getParameter("rp_pwparam4-old");
		if (rp_pwparam4_old != null)
			gdRequest.log.info("...rp_pwparam4_old successfully read.");
		if (rp_pwparam4 != null && !rp_pwparam4.equalsIgnoreCase("")) 
			try { rp_pwparam4 = Encryption.encrypt(rp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam4 = rp_pwparam4_old;
		String rp_pwparam5 = gdRequest.getParameter("rp_pwparam5");
		if (rp_pwparam5 != null)
			gdRequest.log.info("...rp_pwparam5 successfully read.");
		String rp_pwparam5_old = gdRequest.getParameter("rp_pwparam5-old");
		if (rp_pwparam5_old != null)
			gdRequest.log.info("...rp_pwparam5_old successfully read.");
		if (rp_pwparam5 != null && !rp_pwparam5.equalsIgnoreCase("")) 
			try { rp_pwparam5 = Encryption.encrypt(rp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception ex) {}
		else
			rp_pwparam5 = rp_pwparam5_old;

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("scriptfile", existscriptfile);
		xmlParameters.appendNode("rp_param1", rp_param1);
		xmlParameters.appendNode("rp_param2", rp_param2);
		xmlParameters.appendNode("rp_param3", rp_param3);
		xmlParameters.appendNode("rp_param4", rp_param4);
		xmlParameters.appendNode("rp_param5", rp_param5);
		xmlParameters.appendNode("rp_param6", rp_param6);
		xmlParameters.appendNode("rp_param7", rp_param7);
		xmlParameters.appendNode("rp_param8", rp_param8);
		xmlParameters.appendNode("rp_param9", rp_param9);
		xmlParameters.appendNode("rp_param10", rp_param10);
		xmlParameters.appendNode("rp_param11", rp_param11);
		xmlParameters.appendNode("rp_param12", rp_param12);
		xmlParameters.appendNode("rp_param13", rp_param13);
		xmlParameters.appendNode("rp_param14", rp_param14);
		xmlParameters.appendNode("rp_param15", rp_param15);
		xmlParameters.appendNode("rp_pwparam1", rp_pwparam1);
		xmlParameters.appendNode("rp_pwparam2", rp_pwparam2);
		xmlParameters.appendNode("rp_pwparam3", rp_pwparam3);
		xmlParameters.appendNode("rp_pwparam4", rp_pwparam4);
		xmlParameters.appendNode("rp_pwparam5", rp_pwparam5);

		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");
				
				
				success = dcockpit.modifyRelationCollection(relationcollectionid, name, 
						description, status, processingmode, threshold, xmlParameters);
				if (success) {
				} else
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
	
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
			
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
			
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getFiltering(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getFiltering...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);

		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getFiltering(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
			
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getWhitelist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getWhitelist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getWhitelist(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getBlacklist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getBlacklist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getBlacklist(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void getSkipProperties(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("getSkipProperties...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.getSkipproperties(type, id);
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyWhitelist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		Boolean success = false;
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("modifyWhitelist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		String whitelistname = gdRequest.getParameter("whitelistname");
		gdRequest.log.info("...whitelistname: " + whitelistname);
		String whitelistrule = gdRequest.getParameter("whitelistrule");
		whitelistrule = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedwhitelistrule")),
				StandardCharsets.UTF_8);
		gdRequest.log.info("...whitelistrule: " + whitelistrule);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				success = dcockpit.modifyWhitelist(type, id, whitelistname, whitelistrule);
				if (success)
					gdResponse.setSuccess("SUCCESS_WHITELIST_MODIFY");
				else
					gdResponse.setError("ERROR_WHITELIST_MODIFY");
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyBlacklist(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		Boolean success = false;
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("modifyBlacklist...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		String blacklistname = gdRequest.getParameter("blacklistname");
		gdRequest.log.info("...blacklistname: " + blacklistname);
		String blacklistrule = gdRequest.getParameter("blacklistrule");
		blacklistrule = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedblacklistrule")),
				StandardCharsets.UTF_8);
		gdRequest.log.info("...blacklistrule: " + blacklistrule);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				success = dcockpit.modifyBlacklist(type, id, blacklistname, blacklistrule);
				if (success)
					gdResponse.setSuccess("SUCCESS_BLACKLIST_MODIFY");
				else
					gdResponse.setError("ERROR_BLACKLIST_MODIFY");
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifySkipProperties(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		Boolean success = false;
		
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("modifySkipProperties...[running]");
		
		String id = gdRequest.getParameter("id");
		gdRequest.log.info("...id: " + id);
		String type = gdRequest.getParameter("type");
		gdRequest.log.info("...type: " + type);
		String skipproperties = gdRequest.getParameter("skipproperties");
		gdRequest.log.info("...skipproperties: " + skipproperties);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				success = dcockpit.modifySkipproperties(type, id, skipproperties);
				if (success)
					gdResponse.setSuccess("SUCCESS_SKIPPROPERTIES_MODIFY");
				else
					gdResponse.setError("ERROR_SKIPPROPERTIES_MODIFY");
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
        gdResponse.setXMLLogFilter("//parameters");
		
	}

	public void testConvertingJS(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction daction = new DACAction(dacsession);
		
		gdRequest.log.info("testConvertingJS...[running]");
		
		String input = gdRequest.getParameter("input");
		gdRequest.log.info("...input: " + input);
		String convertingcodetemp = gdRequest.getParameter("convertingcode");
		gdRequest.log.info("...convertingcode: " + convertingcodetemp);
		String convertingcode = new String(Base64.getDecoder().decode(convertingcodetemp), 
				StandardCharsets.UTF_8);
		gdRequest.log.info("...convertingcode: " + convertingcode);
		
		gdResponse.appendXML(DataHelper.testConvertingJS(input, convertingcode));
		
	}

	public void testConvertingMethod(GadgetRequest gdRequest,
			GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACAction daction = new DACAction(dacsession);
		
		String collectorengineid = "1";
		
		gdRequest.log.info("testConvertingMethod...[running]");
		
		String input = gdRequest.getParameter("input");
		gdRequest.log.info("...input: " + input);
		String convertingmethode = gdRequest.getParameter("convertingmethode");
		gdRequest.log.info("...convertingmethode: " + convertingmethode);
		
		try {
			
			try {
				DACCollectorEngine dcockpit = new DACCollectorEngine(dacsession, "1", null);
				if (!dcockpit.isReady())
					throw new DACException("ERROR_CE_NOTREADY");

				XML xmlResponse = dcockpit.testConvertingMethod(collectorengineid, input, convertingmethode);
				gdRequest.log.info("...response: " + xmlResponse);
				
				if (xmlResponse != null)
					gdResponse.appendXML(xmlResponse);
				
			} catch (DACException ex) { throw new Exception(ex.getLocalizedMessage()); }
					
		} catch (Exception ex) {
			gdResponse.setError(ex.getLocalizedMessage());
		}
	}
	

}
