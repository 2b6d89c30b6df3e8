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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class command implements GadgetPage {

	private static String templatePath(String templateid) {
		String filename = Accounts.resourcepath + "database" +  File.separator + "CREATE_" + templateid + "V210.neo4j";
		Path base = Paths.get(Accounts.resourcepath + "database").toAbsolutePath().normalize();
		Path file = Paths.get(filename).toAbsolutePath().normalize();
		if (!file.startsWith(base)) {
			throw new IllegalArgumentException("templateid");
		}
		return filename;
	}

	public void executeScriptFile (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...executeScriptFile:...");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		String collectorengineid = "1";
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String scriptfile = gdRequest.getParameter("scriptfile");
		gdRequest.log.info("...scriptfile: " + scriptfile);
		String connectorid = DACConnector.getConnectorIDwithName (dacsession , "ScriptConnector");
		DACConnector connector = new DACConnector (dacsession, connectorid);
		String message = "";
		if (!connector.hasStatusError()) {
			if (!daccollectorengine.executeScriptfile(collectorid,scriptfile))  {
				message = "ERROR_EXECUTE_SCRIPT";
				gdResponse.setError(message);
			} else {
				gdResponse.setSuccess("SUCCESS_EXECUTE_SCRIPT");
			}
		}
	}	
	
	public void createNodeCollectionByTemplate (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...createNodeCollectionByTemplate:...");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		Boolean success = false;
		String message = "";

		String collectorengineid = "1";

		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String connector = gdRequest.getParameter("connector");
		gdRequest.log.info("...connector: " + connector);
		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("...systemid: " + systemid);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("collectorengineid",collectorengineid);
		mParameters.put("collectorid",collectorid);
		mParameters.put("systemid",systemid);

		try {
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1", null);
			XML xmlCollector = daccollectorengine.importNodecollectionFromFile(collectorid, null, templatePath(templateid), mParameters);
			gdRequest.log.info("...created NodeCollection: " + xmlCollector.getFirstChild());
			success = true;
			gdResponse.appendXML(xmlCollector.getFirstChild());
		} catch (Exception e) {
			message = "ERROR_NODECOLLECTION_CREATE";
		}
		if (success) {
			gdResponse.setSuccess("SUCCESS_NODECOLLECTION_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void createRelationCollectionByTemplate (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...createRelationCollectionByTemplate:...");
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		Boolean success = false;
		String message = "";
		
		String collectorengineid = "1";
		
		String collectorid = gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String connector = gdRequest.getParameter("connector");
		gdRequest.log.info("...connector: " + connector);
		String systemid = gdRequest.getParameter("systemid");
		gdRequest.log.info("...systemid: " + systemid);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("collectorengineid",collectorengineid);
		mParameters.put("collectorid",collectorid);
		mParameters.put("systemid",systemid);

		try {
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession,"1", null);
			XML xmlCollector = daccollectorengine.importRelationcollectionFromFile(collectorid, null, templatePath(templateid), mParameters);
			gdRequest.log.info("...created RelationCollection: " + xmlCollector.getFirstChild());
			success = true;
			gdResponse.appendXML(xmlCollector.getFirstChild());
		} catch (Exception e) {
			message = "ERROR_RELATIONCOLLECTION_CREATE";
		}
		if (success) {
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyLDAPRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		Boolean success = false;
		String  message = "";

		String collectorengineid     = "1";
		String relationcollectionid  = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name                  = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description           = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status                = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode        = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold             = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);

		String ldapbasedn            = gdRequest.getParameter("ldapbasedn");
		gdRequest.log.info("...ldapbasedn: " + ldapbasedn);
		String ldapfilter            = gdRequest.getParameter("ldapfilter");
		gdRequest.log.info("...ldapfilter: " + ldapfilter);
		String ldapscope             = gdRequest.getParameter("ldapscope");
		gdRequest.log.info("...ldapscope: " + ldapscope);
		String ldapattributes        = gdRequest.getParameter("ldapattributes");
		gdRequest.log.info("...ldapattributes: " + ldapattributes);

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("ldapbasedn",ldapbasedn);
		xmlParameters.appendNode("ldapfilter",ldapfilter);
		xmlParameters.appendNode("ldapscope",ldapscope);
		xmlParameters.appendNode("ldapattributes",ldapattributes);

		try {
			try {

				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		        if(!daccollectorengine.isReady()) {
		        	throw new DACException("ERROR_CE_NOTREADY");
		        }

				if (!daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters)) {
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
				}
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyJAVARelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		Boolean success = false;
		String  message = "";

		String collectorengineid     = "1";
		String relationcollectionid  = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name                  = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description           = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status                = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode        = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold             = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);

		String rp_param1             = gdRequest.getParameter("rp_param1");
		gdRequest.log.info("...rp_param1: " + rp_param1);
		String rp_param2             = gdRequest.getParameter("rp_param2");
		gdRequest.log.info("...rp_param2: " + rp_param2);
		String rp_param3             = gdRequest.getParameter("rp_param3");
		gdRequest.log.info("...rp_param3: " + rp_param3);
		String rp_param4             = gdRequest.getParameter("rp_param4");
		gdRequest.log.info("...rp_param4: " + rp_param4);
		String rp_param5             = gdRequest.getParameter("rp_param5");
		gdRequest.log.info("...rp_param5: " + rp_param5);
		String rp_param6             = gdRequest.getParameter("rp_param6");
		gdRequest.log.info("...rp_param6: " + rp_param6);
		String rp_param7             = gdRequest.getParameter("rp_param7");
		gdRequest.log.info("...rp_param7: " + rp_param7);
		String rp_param8             = gdRequest.getParameter("rp_param8");
		gdRequest.log.info("...rp_param8: " + rp_param8);
		String rp_param9             = gdRequest.getParameter("rp_param9");
		gdRequest.log.info("...rp_param9: " + rp_param9);
		String rp_param10            = gdRequest.getParameter("rp_param10");
		gdRequest.log.info("...rp_param10: " + rp_param10);
		String rp_param11            = gdRequest.getParameter("rp_param11");
		gdRequest.log.info("...rp_param11: " + rp_param11);
		String rp_param12            = gdRequest.getParameter("rp_param12");
		gdRequest.log.info("...rp_param12: " + rp_param12);
		String rp_param13            = gdRequest.getParameter("rp_param13");
		gdRequest.log.info("...rp_param13: " + rp_param13);
		String rp_param14            = gdRequest.getParameter("rp_param14");
		gdRequest.log.info("...rp_param14: " + rp_param14);
		String rp_param15            = gdRequest.getParameter("rp_param15");
		gdRequest.log.info("...rp_param15: " + rp_param15);

		String rp_pwparam1           = gdRequest.getParameter("rp_pwparam1");
		if (rp_pwparam1 != null) {
			gdRequest.log.info("...rp_pwparam1 successfully read.");
		}
		String rp_pwparam1_old       = gdRequest.getParameter("rp_pwparam1-old");
		if (rp_pwparam1_old != null) {
			gdRequest.log.info("...rp_pwparam1_old successfully read.");
		}
		if ((rp_pwparam1 != null) && !rp_pwparam1.equalsIgnoreCase("")) {
			try { rp_pwparam1 = Encryption.encrypt(rp_pwparam1,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam1 = rp_pwparam1_old;
		}

		String rp_pwparam2            = gdRequest.getParameter("rp_pwparam2");
		if (rp_pwparam2 != null) {
			gdRequest.log.info("...rp_pwparam2 successfully read.");
		}
		String rp_pwparam2_old       = gdRequest.getParameter("rp_pwparam2-old");
		if (rp_pwparam2_old != null) {
			gdRequest.log.info("...rp_pwparam2_old successfully read.");
		}
		if ((rp_pwparam2 != null) && !rp_pwparam2.equalsIgnoreCase("")) {
			try { rp_pwparam2 = Encryption.encrypt(rp_pwparam2,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam2 = rp_pwparam2_old;
		}

		String rp_pwparam3            = gdRequest.getParameter("rp_pwparam3");
		if (rp_pwparam3 != null) {
			gdRequest.log.info("...rp_pwparam3 successfully read.");
		}
		String rp_pwparam3_old       = gdRequest.getParameter("rp_pwparam3-old");
		if (rp_pwparam3_old != null) {
			gdRequest.log.info("...rp_pwparam3_old successfully read.");
		}
		if ((rp_pwparam3 != null) && !rp_pwparam3.equalsIgnoreCase("")) {
			try { rp_pwparam3 = Encryption.encrypt(rp_pwparam3,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam3 = rp_pwparam3_old;
		}

		String rp_pwparam4            = gdRequest.getParameter("rp_pwparam4");
		if (rp_pwparam4 != null) {
			gdRequest.log.info("...rp_pwparam4 successfully read.");
		}
		String rp_pwparam4_old       = gdRequest.getParameter("rp_pwparam4-old");
		if (rp_pwparam4_old != null) {
			gdRequest.log.info("...rp_pwparam4_old successfully read.");
		}
		if ((rp_pwparam4 != null) && !rp_pwparam4.equalsIgnoreCase("")) {
			try { rp_pwparam4 = Encryption.encrypt(rp_pwparam4,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam4 = rp_pwparam4_old;
		}

		String rp_pwparam5            = gdRequest.getParameter("rp_pwparam5");
		if (rp_pwparam5 != null) {
			gdRequest.log.info("...rp_pwparam5 successfully read.");
		}
		String rp_pwparam5_old       = gdRequest.getParameter("rp_pwparam5-old");
		if (rp_pwparam5_old != null) {
			gdRequest.log.info("...rp_pwparam5_old successfully read.");
		}
		if ((rp_pwparam5 != null) && !rp_pwparam5.equalsIgnoreCase("")) {
			try { rp_pwparam5 = Encryption.encrypt(rp_pwparam5,Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) {}
		} else {
			rp_pwparam5 = rp_pwparam5_old;
		}

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("rp_param1",rp_param1);
		xmlParameters.appendNode("rp_param2",rp_param2);
		xmlParameters.appendNode("rp_param3",rp_param3);
		xmlParameters.appendNode("rp_param4",rp_param4);
		xmlParameters.appendNode("rp_param5",rp_param5);
		xmlParameters.appendNode("rp_param6",rp_param6);
		xmlParameters.appendNode("rp_param7",rp_param7);
		xmlParameters.appendNode("rp_param8",rp_param8);
		xmlParameters.appendNode("rp_param9",rp_param9);
		xmlParameters.appendNode("rp_param10",rp_param10);
		xmlParameters.appendNode("rp_param11",rp_param11);
		xmlParameters.appendNode("rp_param12",rp_param12);
		xmlParameters.appendNode("rp_param13",rp_param13);
		xmlParameters.appendNode("rp_param14",rp_param14);
		xmlParameters.appendNode("rp_param15",rp_param15);
		xmlParameters.appendNode("rp_pwparam1",rp_pwparam1);
		xmlParameters.appendNode("rp_pwparam2",rp_pwparam2);
		xmlParameters.appendNode("rp_pwparam3",rp_pwparam3);
		xmlParameters.appendNode("rp_pwparam4",rp_pwparam4);
		xmlParameters.appendNode("rp_pwparam5",rp_pwparam5);

		try {
			try {

				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		        if(!daccollectorengine.isReady()) {
		        	throw new DACException("ERROR_CE_NOTREADY");
		        }

				if (!daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters)) {
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
				}
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

	public void modifyJDBCRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		Boolean success = false;
		String  message = "";

		String collectorengineid     = "1";
		String relationcollectionid  = gdRequest.getParameter("relationcollectionid");
		gdRequest.log.info("...relationcollectionid: " + relationcollectionid);
		String name                  = gdRequest.getParameter("name");
		gdRequest.log.info("...name: " + name);
		String description           = gdRequest.getParameter("description");
		gdRequest.log.info("...description: " + description);
		String status                = gdRequest.getParameter("status");
		gdRequest.log.info("...status: " + status);
		String processingmode        = gdRequest.getParameter("processingmode");
		gdRequest.log.info("...processingmode: " + processingmode);
		String threshold             = gdRequest.getParameter("threshold");
		gdRequest.log.info("...threshold: " + threshold);

		String sqlquery              = gdRequest.getParameter("sqlquery");
		String encodedsqlquery       = gdRequest.getParameter("encodedsqlquery");
		gdRequest.log.info("...sqlquery: " + sqlquery);
        String sqlcode = new String(Base64.getDecoder().decode(encodedsqlquery), StandardCharsets.UTF_8);
		sqlcode = sqlcode.replace("'","\\'").replace("\n","\\n").replace("\r","\\r").replace("\t","\\t").replace("\f","\\f");
		gdRequest.log.info("...sqlcode: " + sqlcode);

		XML xmlParameters = new XML("parameters");
		xmlParameters.appendNode("sqlquery",sqlquery);

		try {
			try {

				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		        if(!daccollectorengine.isReady()) {
		        	throw new DACException("ERROR_CE_NOTREADY");
		        }

				if (!daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters)) {
					throw new DACException("ERROR_RELATIONCOLLECTION_MODIFY");
				}
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}
			gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

}
