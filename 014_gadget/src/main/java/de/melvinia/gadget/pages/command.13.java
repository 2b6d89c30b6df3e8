package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

public class command implements GadgetPage {


	public void previewScriptResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// get DACSession from session
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// get collectorengineid
		String collectorengineid = "1";

		// create DACCollectorEngine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get paramter from request
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);

		// get existing general parameters from collector
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_parameters);

		String collectorname = general_parameters.findNode("//collectors/collector/name").getText();
		String scriptfile = gdRequest.getParameter("scriptfile");
		gdRequest.log.info("...scriptfile: " + scriptfile);

		String sxpath = "//*[@name = 'gp_param1']";
		String gp_param1 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param1: " + gp_param1);

		sxpath = "//*[@name = 'gp_param2']";
		String gp_param2 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param2: " + gp_param2);

		sxpath = "//*[@name = 'gp_param3']";
		String gp_param3 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param3: " + gp_param3);

		sxpath = "//*[@name = 'gp_param4']";
		String gp_param4 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param4: " + gp_param4);

		sxpath = "//*[@name = 'gp_param5']";
		String gp_param5 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param5: " + gp_param5);

		sxpath = "//*[@name = 'gp_param6']";
		String gp_param6 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param6: " + gp_param6);

		sxpath = "//*[@name = 'gp_param7']";
		String gp_param7 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param7: " + gp_param7);

		sxpath = "//*[@name = 'gp_param8']";
		String gp_param8 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param8: " + gp_param8);

		sxpath = "//*[@name = 'gp_param9']";
		String gp_param9 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param9: " + gp_param9);

		sxpath = "//*[@name = 'gp_param10']";
		String gp_param10 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param10: " + gp_param10);

		sxpath = "//*[@name = 'gp_param11']";
		String gp_param11 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param11: " + gp_param11);

		sxpath = "//*[@name = 'gp_param12']";
		String gp_param12 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param12: " + gp_param12);

		sxpath = "//*[@name = 'gp_param13']";
		String gp_param13 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param13: " + gp_param13);

		sxpath = "//*[@name = 'gp_param14']";
		String gp_param14 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param14: " + gp_param14);

		sxpath = "//*[@name = 'gp_param15']";
		String gp_param15 = ((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_param15: " + gp_param15);

		sxpath = "//*[@name = 'gp_pwparam1']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam1: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam2']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam2: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam3']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam3: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam4']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam4: " + " successfully read.");

		sxpath = "//*[@name = 'gp_pwparam5']";
		((XML) general_parameters.findNodesByXPath(sxpath).get(0)).getValue();
		gdRequest.log.info("...gp_pwparam5: " + " successfully read.");

		// get connectorid
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();

		// get channel parameters from request
		String cp_param1 = gdRequest.getParameter("cp_param1");
		gdRequest.log.info("...cp_param1: " + cp_param1);
		String cp_param2 = gdRequest.getParameter("cp_param2");
		gdRequest.log.info("...cp_param2: " + cp_param2);
		String cp_param3 = gdRequest.getParameter("cp_param3");
		gdRequest.log.info("...cp_param3: " + cp_param3);
		String cp_param4 = gdRequest.getParameter("cp_param4");
		gdRequest.log.info("...cp_param4: " + cp_param4);
		String cp_param5 = gdRequest.getParameter("cp_param5");
		gdRequest.log.info("...cp_param5: " + cp_param5);
		String cp_param6 = gdRequest.getParameter("cp_param6");
		gdRequest.log.info("...cp_param6: " + cp_param6);
		String cp_param7 = gdRequest.getParameter("cp_param7");
		gdRequest.log.info("...cp_param7: " + cp_param7);
		String cp_param8 = gdRequest.getParameter("cp_param8");
		gdRequest.log.info("...cp_param8: " + cp_param8);
		String cp_param9 = gdRequest.getParameter("cp_param9");
		gdRequest.log.info("...cp_param9: " + cp_param9);
		String cp_param10 = gdRequest.getParameter("cp_param10");
		gdRequest.log.info("...cp_param10: " + cp_param10);
		String cp_param11 = gdRequest.getParameter("cp_param11");
		gdRequest.log.info("...cp_param11: " + cp_param11);
		String cp_param12 = gdRequest.getParameter("cp_param12");
		gdRequest.log.info("...cp_param12: " + cp_param12);
		String cp_param13 = gdRequest.getParameter("cp_param13");
		gdRequest.log.info("...cp_param13: " + cp_param13);
		String cp_param14 = gdRequest.getParameter("cp_param14");
		gdRequest.log.info("...cp_param14: " + cp_param14);
		String cp_param15 = gdRequest.getParameter("cp_param15");
		gdRequest.log.info("...cp_param15: " + cp_param15);
		String previewtype = gdRequest.getParameter("previewtype");
		gdRequest.log.info("...previewtype: " + previewtype);

		String cp_pwparam1 = gdRequest.getParameter("cp_pwparam1");
		if (cp_pwparam1 != null) {
			gdRequest.log.info("...cp_pwparam1" + " successfully read.");
		}

		String cp_pwparam1_old = gdRequest.getParameter("cp_pwparam1-old");
		if (cp_pwparam1_old != null) {
			gdRequest.log.info("...cp_pwparam1_old" + " successfully read.");
		}

		String cp_pwparam2 = gdRequest.getParameter("cp_pwparam2");
		if (cp_pwparam2 != null) {
			gdRequest.log.info("...cp_pwparam2" + " successfully read.");
		}

		String cp_pwparam2_old = gdRequest.getParameter("cp_pwparam2-old");
		if (cp_pwparam2_old != null) {
			gdRequest.log.info("...cp_pwparam2_old" + " successfully read.");
		}

		String cp_pwparam3 = gdRequest.getParameter("cp_pwparam3");
		if (cp_pwparam3 != null) {
			gdRequest.log.info("...cp_pwparam3" + " successfully read.");
		}

		String cp_pwparam3_old = gdRequest.getParameter("cp_pwparam3-old");
		if (cp_pwparam3_old != null) {
			gdRequest.log.info("...cp_pwparam3_old" + " successfully read.");
		}

		String cp_pwparam4 = gdRequest.getParameter("cp_pwparam4");
		if (cp_pwparam4 != null) {
			gdRequest.log.info("...cp_pwparam4" + " successfully read.");
		}

		String cp_pwparam4_old = gdRequest.getParameter("cp_pwparam4-old");
		if (cp_pwparam4_old != null) {
			gdRequest.log.info("...cp_pwparam4_old" + " successfully read.");
		}

		String cp_pwparam5 = gdRequest.getParameter("cp_pwparam5");
		if (cp_pwparam5 != null) {
			gdRequest.log.info("...cp_pwparam5" + " successfully read.");
		}

		String cp_pwparam5_old = gdRequest.getParameter("cp_pwparam5-old");
		if (cp_pwparam5_old != null) {
			gdRequest.log.info("...cp_pwparam5_old" + " successfully read.");
		}

		// encrypt new password fields when not null and not empty
		if ((cp_pwparam1 != null) && (!cp_pwparam1.equalsIgnoreCase(""))) {
			try {
				cp_pwparam1 = Encryption.encrypt(cp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam1 = cp_pwparam1_old;
		}
		if ((cp_pwparam2 != null) && (!cp_pwparam2.equalsIgnoreCase(""))) {
			try {
				cp_pwparam2 = Encryption.encrypt(cp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam2 = cp_pwparam2_old;
		}
		if ((cp_pwparam3 != null) && (!cp_pwparam3.equalsIgnoreCase(""))) {
			try {
				cp_pwparam3 = Encryption.encrypt(cp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam3 = cp_pwparam3_old;
		}
		if ((cp_pwparam4 != null) && (!cp_pwparam4.equalsIgnoreCase(""))) {
			try {
				cp_pwparam4 = Encryption.encrypt(cp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam4 = cp_pwparam4_old;
		}
		if ((cp_pwparam5 != null) && (!cp_pwparam5.equalsIgnoreCase(""))) {
			try {
				cp_pwparam5 = Encryption.encrypt(cp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
			}
		} else {
			cp_pwparam5 = cp_pwparam5_old;
		}

		// create DACConnector
		DACConnector connector = new DACConnector(dacsession, connectorid);

		// define xml-parameters
		XML xmlParameters = general_parameters.findNode("//parameters");
		xmlParameters.appendXML(getParameterXML("scriptfile", scriptfile));
		xmlParameters.appendXML(getParameterXML("collectorname", collectorname));
		xmlParameters.appendXML(getParameterXML("cp_param1", cp_param1));
		xmlParameters.appendXML(getParameterXML("cp_param2", cp_param2));
		xmlParameters.appendXML(getParameterXML("cp_param3", cp_param3));
		xmlParameters.appendXML(getParameterXML("cp_param4", cp_param4));
		xmlParameters.appendXML(getParameterXML("cp_param5", cp_param5));
		xmlParameters.appendXML(getParameterXML("cp_param6", cp_param6));
		xmlParameters.appendXML(getParameterXML("cp_param7", cp_param7));
		xmlParameters.appendXML(getParameterXML("cp_param8", cp_param8));
		xmlParameters.appendXML(getParameterXML("cp_param9", cp_param9));
		xmlParameters.appendXML(getParameterXML("cp_param10", cp_param10));
		xmlParameters.appendXML(getParameterXML("cp_param11", cp_param11));
		xmlParameters.appendXML(getParameterXML("cp_param12", cp_param12));
		xmlParameters.appendXML(getParameterXML("cp_param13", cp_param13));
		xmlParameters.appendXML(getParameterXML("cp_param14", cp_param14));
		xmlParameters.appendXML(getParameterXML("cp_param15", cp_param15));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam1", cp_pwparam1));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam2", cp_pwparam2));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam3", cp_pwparam3));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam4", cp_pwparam4));
		xmlParameters.appendXML(getEncryptedParameterXML("cp_pwparam5", cp_pwparam5));
		xmlParameters.appendXML(getParameterXML("previewtype", previewtype));

		try {
			xmlParameters.appendNode("decryptionhash", Accounts.gdConfig.getParameter("decryptionhash"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// send XML message to connector and get preview response
		XML xmlResponse = connector.previewResponse(xmlParameters);
		gdRequest.log.info("...xmlResponse: " + xmlResponse);

		// append XML message to gadget response message
		gdResponse.appendXML(xmlResponse);
	}

	public void previewCSVResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// get DACSession from session
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// get collectorengineid
		String collectorengineid = "1";

		// create DACCollectorEngine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get collectorid from request
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);

		// get connectorid
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();

		if ((connectorid != null) && (!connectorid.equals(""))) {
			gdRequest.log.info("...connectorid: " + connectorid);

			// get XML parameter from request
			String existcsvfile = gdRequest.getParameter("existcsvfile");
			gdRequest.log.info("...existcsvfile: " + existcsvfile);
			String existscriptfile = gdRequest.getParameter("existscriptfile");
			gdRequest.log.info("...existscriptfile: " + existscriptfile);
			String firstline = gdRequest.getParameter("columnnamesstring");
			gdRequest.log.info("...firstline: " + firstline);
			String fileencoding = gdRequest.getParameter("fileencoding");
			gdRequest.log.info("...fileencoding: " + fileencoding);
			String delimiter = gdRequest.getParameter("delimiter");
			gdRequest.log.info("...delimiter: " + delimiter);
			String firstcolumnnames = gdRequest.getParameter("firstcolumnnames");
			gdRequest.log.info("...firstcolumnnames: " + firstcolumnnames);
			String columnnamesstring = gdRequest.getParameter("columnnamesstring");
			gdRequest.log.info("...columnnamesstring: " + columnnamesstring);

			// create DACConnector
			DACConnector connector = new DACConnector(dacsession, connectorid);

			// define xml-parameters
			XML xmlParameters = new XML("parameters");
			String resourcepath = "";
			if ((existcsvfile != null) && (!existcsvfile.equals(""))) {
				if (!isWithinResourcepath(existcsvfile)) {
					gdResponse.setError("ERROR_PARAMETERS_NOT_FOUND");
					return;
				}

				// resource path of the collector is prepended to the filename
				XML response = daccollectorengine.getCollectorResourcepath(collectorid);

				String tmpresourcepath = response.getText();
				if (tmpresourcepath != null) {
					resourcepath = tmpresourcepath;
				}
			}

			xmlParameters.appendNode("csvfile", resourcepath + existcsvfile);
			xmlParameters.appendNode("scriptfile", existscriptfile);
			xmlParameters.appendNode("firstline", firstline);
			xmlParameters.appendNode("fileencoding", fileencoding);
			xmlParameters.appendNode("delimiter", delimiter);
			xmlParameters.appendNode("firstcolumnnames", firstcolumnnames);
			xmlParameters.appendNode("columnnamesstring", columnnamesstring);

			// send XML message to connector and get preview response
			XML xmlResponse = connector.previewResponse(xmlParameters);

			// append XML message to gadget response message
			gdResponse.appendXML(xmlResponse);
		} else {
			gdResponse.setError("ERROR_PARAMETERS_NOT_FOUND");
		}
	}

	public void previewLDAPResponse(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		// get DACSession from session
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		// get collectorengineid
		String collectorengineid = "1";

		// create DACCollectorEngine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

		// get paramter from request
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String nodecollectionid = gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);

		// get existing general parameters from collector
		XML general_parameters = daccollectorengine.getGeneralParametersFromCollector(collectorid);
		gdRequest.log.info("...general_parameters: " + general_parameters);

		// get connectorid
		XML connectorxml = daccollectorengine.getConnectoridFromCollector(collectorid);
		String connectorid = connectorxml.findNode("//collectors/collector/connectorid").getText();

		// get LDAP parameters from request
		String ldapbasedn = gdRequest.getParameter("ldapbasedn");
		gdRequest.log.info("...ldapbasedn: " + ldapbasedn);
		String ldapfilter = gdRequest.getParameter("ldapfilter");
		gdRequest.log.info("...ldapfilter: " + ldapfilter);
		String ldapscope = gdRequest.getParameter("ldapscope");
		gdRequest.log.info("...ldapscope: " + ldapscope);
		String ldapattributes = gdRequest.getParameter("ldapattributes");
		gdRequest.log.info("...ldapattributes: " + ldapattributes);

		// create DACConnector
		DACConnector connector = new DACConnector(dacsession, connectorid);

		// define xml-parameters

		XML xmlParameters = general_parameters.findNode("//parameters");
		xmlParameters.appendXML(getParameterXML("ldapbasedn", ldapbasedn));
		xmlParameters.appendXML(getParameterXML("ldapfilter", ldapfilter));
		xmlParameters.appendXML(getParameterXML("ldapscope", ldapscope));
		xmlParameters.appendXML(getParameterXML("ldapattributes", ldapattributes));

		// send XML message to connector and get preview response
		XML xmlResponse = connector.previewResponse(general_parameters);

		// append XML message to gadget response message
		gdResponse.appendXML(xmlResponse);
	}

	private static boolean isWithinResourcepath(String filename) {
		for (String segment : filename.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}


}
