package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class command implements GadgetPage {

	/**
	 * Reads the Java connector's class name, fifteen plain parameters and five password parameters
	 * from the request, sends them to the connector's checkConnection, and reports success or the
	 * connector's result code. Throws DACException if no connector id is given and none named
	 * "JAVAConnector" exists.
	 */
	public void checkJAVAConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// The collector engine id is fixed at "1"; every lookup in this page goes through that
		// engine.
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		String connectorid = gdRequest.getParameter("connectorid");
		String connectorname = "JAVA";
		// An empty connectorid counts the same as a missing one, and the id is then looked up by
		// name, which here becomes "JAVAConnector".
		if (connectorid == null || connectorid.equals("")) {
			/* get connector id */
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
			// A null result and a result with no child nodes both mean no connector of that name,
			// so getFirstChild below is only reached when at least one match exists.
			if (xmlConnector == null || !xmlConnector.hasNodes())
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");

			// When several connectors match the name, the first child wins.
			connectorid = xmlConnector.getFirstChild().getValue("connectorid");
			gdRequest.log.info("...connectorid: " + connectorid);
		}

		/* Get parameters */
		String classname = gdRequest.getParameter("classname");
		gdRequest.log.info("...classname: " + classname);

		String gp_param1 = gdRequest.getParameter("gp_param1");
		gdRequest.log.info("...gp_param1: " + gp_param1);

		String gp_param2 = gdRequest.getParameter("gp_param2");
		gdRequest.log.info("...gp_param2: " + gp_param2);

		String gp_param3 = gdRequest.getParameter("gp_param3");
		gdRequest.log.info("...gp_param3: " + gp_param3);

		String gp_param4 = gdRequest.getParameter("gp_param4");
		gdRequest.log.info("...gp_param4: " + gp_param4);

		String gp_param5 = gdRequest.getParameter("gp_param5");
		gdRequest.log.info("...gp_param5: " + gp_param5);

		String gp_param6 = gdRequest.getParameter("gp_param6");
		gdRequest.log.info("...gp_param6: " + gp_param6);

		String gp_param7 = gdRequest.getParameter("gp_param7");
		gdRequest.log.info("...gp_param7: " + gp_param7);

		String gp_param8 = gdRequest.getParameter("gp_param8");
		gdRequest.log.info("...gp_param8: " + gp_param8);

		String gp_param9 = gdRequest.getParameter("gp_param9");
		gdRequest.log.info("...gp_param9: " + gp_param9);

		String gp_param10 = gdRequest.getParameter("gp_param10");
		gdRequest.log.info("...gp_param10: " + gp_param10);

		String gp_param11 = gdRequest.getParameter("gp_param11");
		gdRequest.log.info("...gp_param11: " + gp_param11);

		String gp_param12 = gdRequest.getParameter("gp_param12");
		gdRequest.log.info("...gp_param12: " + gp_param12);

		String gp_param13 = gdRequest.getParameter("gp_param13");
		gdRequest.log.info("...gp_param13: " + gp_param13);

		String gp_param14 = gdRequest.getParameter("gp_param14");
		gdRequest.log.info("...gp_param14: " + gp_param14);

		String gp_param15 = gdRequest.getParameter("gp_param15");
		gdRequest.log.info("...gp_param15: " + gp_param15);

		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old");
		// Password values are never written to the log; only the fact that either the new or the
		// "-old" field was present is logged.
		if (gp_pwparam1 != null || gp_pwparam1_old != null) 			
			gdRequest.log.info("...gp_pwparam1 successfully read.");

		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old");
		if (gp_pwparam2 != null || gp_pwparam2_old != null) 			
			gdRequest.log.info("...gp_pwparam2 successfully read.");

		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old");
		if (gp_pwparam3 != null || gp_pwparam3_old != null) 			
			gdRequest.log.info("...gp_pwparam3 successfully read.");

		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old");
		if (gp_pwparam4 != null || gp_pwparam4_old != null) 			
			gdRequest.log.info("...gp_pwparam4 successfully read.");

		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old");
		if (gp_pwparam5 != null || gp_pwparam5_old != null) 			
			gdRequest.log.info("...gp_pwparam5 successfully read.");

        // Read once per request and shared by all five password fields below.
        String decryptionhash = Accounts.gdConfig.getParameter("decryptionhash");
        
        // A non-empty new password is encrypted with the configured "decryptionhash"; a null or
        // empty one falls back to the "-old" value, which is passed on unchanged.
        if(gp_pwparam1 != null && !gp_pwparam1.isEmpty()) {
            try {
				// If encryption throws, the error is logged and the plain value stays in
				// gp_pwparam1, so the request still goes on to the connector.
				gp_pwparam1 = Encryption.encrypt(gp_pwparam1, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam1", e);
			}
        }
        else {
            // The "-old" value may itself be null, in which case null is handed to
            // getEncryptedParameterXML.
            gp_pwparam1 = gp_pwparam1_old;
        }

        if(gp_pwparam2 != null && !gp_pwparam2.isEmpty()) {
            try {
				gp_pwparam2 = Encryption.encrypt(gp_pwparam2, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam2", e);
			}
        }
        else {
            gp_pwparam2 = gp_pwparam2_old;
        }

        if(gp_pwparam3 != null && !gp_pwparam3.isEmpty()) {
            try {
				gp_pwparam3 = Encryption.encrypt(gp_pwparam3, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam3", e);
			}
        }
        else {
            gp_pwparam3 = gp_pwparam3_old;
        }

        if(gp_pwparam4 != null && !gp_pwparam4.isEmpty()) {
            try {
				gp_pwparam4 = Encryption.encrypt(gp_pwparam4, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam4", e);
			}
        }
        else {
            gp_pwparam4 = gp_pwparam4_old;
        }

        if(gp_pwparam5 != null && !gp_pwparam5.isEmpty()) {
            try {
				gp_pwparam5 = Encryption.encrypt(gp_pwparam5, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam5", e);
			}
        }
        else {
            gp_pwparam5 = gp_pwparam5_old;
        }

        /* create parameter node */
		XML xmlParameters = new XML("parameters");
		// The order of the appended nodes is the order the connector receives them in: class name
		// first, then the plain parameters, then the password parameters.
		xmlParameters.appendXML(getParameterXML("classname", classname));
		xmlParameters.appendXML(getParameterXML("gp_param1", gp_param1));
		xmlParameters.appendXML(getParameterXML("gp_param2", gp_param2));
		xmlParameters.appendXML(getParameterXML("gp_param3", gp_param3));
		xmlParameters.appendXML(getParameterXML("gp_param4", gp_param4));
		xmlParameters.appendXML(getParameterXML("gp_param5", gp_param5));
		xmlParameters.appendXML(getParameterXML("gp_param6", gp_param6));
		xmlParameters.appendXML(getParameterXML("gp_param7", gp_param7));
		xmlParameters.appendXML(getParameterXML("gp_param8", gp_param8));
		xmlParameters.appendXML(getParameterXML("gp_param9", gp_param9));
		xmlParameters.appendXML(getParameterXML("gp_param10", gp_param10));
		xmlParameters.appendXML(getParameterXML("gp_param11", gp_param11));
		xmlParameters.appendXML(getParameterXML("gp_param12", gp_param12));
		xmlParameters.appendXML(getParameterXML("gp_param13", gp_param13));
		xmlParameters.appendXML(getParameterXML("gp_param14", gp_param14));
		xmlParameters.appendXML(getParameterXML("gp_param15", gp_param15));
		// Password values go through getEncryptedParameterXML, so they are marked differently from
		// the plain parameters.
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam1", gp_pwparam1));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam2", gp_pwparam2));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam3", gp_pwparam3));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam4", gp_pwparam4));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam5", gp_pwparam5));
		DACConnector connector = new DACConnector(dacsession, connectorid);
		XML xmlResponse = connector.checkConnection(xmlParameters);

		// getValue("connected") is dereferenced directly, so the response must always carry a
		// "connected" element; anything other than a case-insensitive "true" is reported as a
		// failure.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true")) {
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			gdResponse.appendXML(xmlResponse);
			// On failure the whole connector response is appended as well, so the client sees more
			// than just the result code and "firstsubject".
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}
	}

	// ============================================= preview =====================================================

	public void previewSQLResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		/* Get parameters */
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);
		/* get general-parameters from collector */
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_parameters);
		/* get connectorid from collector */
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		// findNode is dereferenced directly, so a collector without a connectorid node makes this
		// throw.
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();
		gdRequest.log.info("...connectorid: " + connectorid);

		// The request carries the query Base64-encoded and the decoded bytes are read as UTF-8; a
		// missing or malformed "encodedsqlquery" makes decode throw.
		String sqlquery = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedsqlquery")),
				StandardCharsets.UTF_8);
		gdRequest.log.info("...sqlquery: " + sqlquery);

		XML xmlParameters = general_parameters.findNode("//parameters");
		if(xmlParameters == null) {
			gdRequest.log.error("...parameters node not found in general_parameters");
			gdResponse.setError("ERROR_PARAMETERS_NOT_FOUND");
			return;
			
		}
	
		// This appends into a node found inside general_parameters, so sending general_parameters
		// below, rather than xmlParameters, still carries the query along.
		xmlParameters.appendXML(getParameterXML("sqlquery", sqlquery));

		DACConnector connector = new DACConnector(dacsession, connectorid);
		XML xmlResponse = connector.previewResponse(general_parameters);

		gdResponse.appendXML(xmlResponse);
	}

	/**
	 * Works like checkJAVAConnection for the connector named "ScriptConnector", but the first
	 * parameter sent is the collector's name, read from the stored collector given by
	 * "collectorid", instead of a class name.
	 */
	public void checkSCRIPTConnection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		String connectorid = gdRequest.getParameter("connectorid");
		// collectorid is always needed, even when connectorid is given, because the collector name
		// is read from it below.
		String collectorid = gdRequest.getParameter("collectorid");
		String connectorname = "Script";
		if (connectorid == null || connectorid.equals("")) {
			/* get connector id */
			XML xmlConnector = daccollectorengine.findConnectorByName(connectorname + "Connector");
			if (xmlConnector == null || !xmlConnector.hasNodes())
				throw new DACException("ERROR_CONNECTOR_NOUTFOUND");

			connectorid = xmlConnector.getFirstChild().getValue("connectorid");
			gdRequest.log.info("...connectorid: " + connectorid);
		}

		/* get general-parameters from collector */
		XML general_paramters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_paramters);

		// Get parameters
		String collectorname = general_paramters.findNode("//collectors/collector/name").getText();

		String gp_param1 = gdRequest.getParameter("gp_param1");
		gdRequest.log.info("...gp_param1: " + gp_param1);

		String gp_param2 = gdRequest.getParameter("gp_param2");
		gdRequest.log.info("...gp_param2: " + gp_param2);

		String gp_param3 = gdRequest.getParameter("gp_param3");
		gdRequest.log.info("...gp_param3: " + gp_param3);

		String gp_param4 = gdRequest.getParameter("gp_param4");
		gdRequest.log.info("...gp_param4: " + gp_param4);

		String gp_param5 = gdRequest.getParameter("gp_param5");
		gdRequest.log.info("...gp_param5: " + gp_param5);

		String gp_param6 = gdRequest.getParameter("gp_param6");
		gdRequest.log.info("...gp_param6: " + gp_param6);

		String gp_param7 = gdRequest.getParameter("gp_param7");
		gdRequest.log.info("...gp_param7: " + gp_param7);

		String gp_param8 = gdRequest.getParameter("gp_param8");
		gdRequest.log.info("...gp_param8: " + gp_param8);

		String gp_param9 = gdRequest.getParameter("gp_param9");
		gdRequest.log.info("...gp_param9: " + gp_param9);

		String gp_param10 = gdRequest.getParameter("gp_param10");
		gdRequest.log.info("...gp_param10: " + gp_param10);

		String gp_param11 = gdRequest.getParameter("gp_param11");
		gdRequest.log.info("...gp_param11: " + gp_param11);

		String gp_param12 = gdRequest.getParameter("gp_param12");
		gdRequest.log.info("...gp_param12: " + gp_param12);

		String gp_param13 = gdRequest.getParameter("gp_param13");
		gdRequest.log.info("...gp_param13: " + gp_param13);

		String gp_param14 = gdRequest.getParameter("gp_param14");
		gdRequest.log.info("...gp_param14: " + gp_param14);

		String gp_param15 = gdRequest.getParameter("gp_param15");
		gdRequest.log.info("...gp_param15: " + gp_param15);

		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old");
		if (gp_pwparam1 != null || gp_pwparam1_old != null) 			
			gdRequest.log.info("...gp_pwparam1 successfully read.");

		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old");
		if (gp_pwparam2 != null || gp_pwparam2_old != null) 			
			gdRequest.log.info("...gp_pwparam2 successfully read.");

		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old");
		if (gp_pwparam3 != null || gp_pwparam3_old != null) 			
			gdRequest.log.info("...gp_pwparam3 successfully read.");

		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old");
		if (gp_pwparam4 != null || gp_pwparam4_old != null) 			
			gdRequest.log.info("...gp_pwparam4 successfully read.");

		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old");
		if (gp_pwparam5 != null || gp_pwparam5_old != null) 			
			gdRequest.log.info("...gp_pwparam5 successfully read.");

        // Same rule as in checkJAVAConnection: a non-empty new password is encrypted, otherwise
        // the "-old" value is kept, and on an encryption error the plain value is passed on.
        String decryptionhash = Accounts.gdConfig.getParameter("decryptionhash");

        if(gp_pwparam1 != null && !gp_pwparam1.isEmpty()) {
            try {
				// If encryption throws, the unencrypted value stays in the variable and is still
				// sent.
				gp_pwparam1 = Encryption.encrypt(gp_pwparam1, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam1", e);
			}
        }
        else {
            gp_pwparam1 = gp_pwparam1_old;
        }

        if(gp_pwparam2 != null && !gp_pwparam2.isEmpty()) {
            try {
				gp_pwparam2 = Encryption.encrypt(gp_pwparam2, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam2", e);
			}
        }
        else {
            gp_pwparam2 = gp_pwparam2_old;
        }

        if(gp_pwparam3 != null && !gp_pwparam3.isEmpty()) {
            try {
				gp_pwparam3 = Encryption.encrypt(gp_pwparam3, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam3", e);
			}
        }
        else {
            gp_pwparam3 = gp_pwparam3_old;
        }

        if(gp_pwparam4 != null && !gp_pwparam4.isEmpty()) {
            try {
				gp_pwparam4 = Encryption.encrypt(gp_pwparam4, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam4", e);
			}
        }
        else {
            gp_pwparam4 = gp_pwparam4_old;
        }

        if(gp_pwparam5 != null && !gp_pwparam5.isEmpty()) {
            try {
				gp_pwparam5 = Encryption.encrypt(gp_pwparam5, decryptionhash);
			} catch (Exception e) {
				gdRequest.log.error("Failed to encrypt gp_pwparam5", e);
			}
        }
        else {
            gp_pwparam5 = gp_pwparam5_old;
        }

        /* create parameter node */
		XML xmlParameters = new XML("parameters");
		// The collector name takes the place that "classname" holds in the Java check; the rest of
		// the node order is the same.
		xmlParameters.appendXML(getParameterXML("collectorname", collectorname));
		xmlParameters.appendXML(getParameterXML("gp_param1", gp_param1));
		xmlParameters.appendXML(getParameterXML("gp_param2", gp_param2));
		xmlParameters.appendXML(getParameterXML("gp_param3", gp_param3));
		xmlParameters.appendXML(getParameterXML("gp_param4", gp_param4));
		xmlParameters.appendXML(getParameterXML("gp_param5", gp_param5));
		xmlParameters.appendXML(getParameterXML("gp_param6", gp_param6));
		xmlParameters.appendXML(getParameterXML("gp_param7", gp_param7));
		xmlParameters.appendXML(getParameterXML("gp_param8", gp_param8));
		xmlParameters.appendXML(getParameterXML("gp_param9", gp_param9));
		xmlParameters.appendXML(getParameterXML("gp_param10", gp_param10));
		xmlParameters.appendXML(getParameterXML("gp_param11", gp_param11));
		xmlParameters.appendXML(getParameterXML("gp_param12", gp_param12));
		xmlParameters.appendXML(getParameterXML("gp_param13", gp_param13));
		xmlParameters.appendXML(getParameterXML("gp_param14", gp_param14));
		xmlParameters.appendXML(getParameterXML("gp_param15", gp_param15));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam1", gp_pwparam1));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam2", gp_pwparam2));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam3", gp_pwparam3));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam4", gp_pwparam4));
		xmlParameters.appendXML(getEncryptedParameterXML("gp_pwparam5", gp_pwparam5));

		DACConnector connector = new DACConnector(dacsession, connectorid);
		XML xmlResponse = connector.checkConnection(xmlParameters);

		// As in the Java check, a response without "connected" makes this throw instead of
		// reporting an error.
		if (xmlResponse.getValue("connected").equalsIgnoreCase("true")) {
			gdResponse.setSuccess("SUCCESS_CHECK_CONNECTION");
		} else {
			gdResponse.appendXML(xmlResponse);
			gdResponse.setError(xmlResponse.getValue("resultcode"), "firstsubject", xmlResponse.getValue("firstsubject"));
		}
	}

}
