package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class command implements GadgetPage {

	private static boolean isTemplateInDatabase(String templateid) throws IOException {
		File base = new File(Accounts.resourcepath + "database").getCanonicalFile();
		File parameterfile = new File(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "V210.parameter").getCanonicalFile();
		File collectorfile = new File(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "_collectorV210.neo4j").getCanonicalFile();
		return parameterfile.toPath().startsWith(base.toPath()) && collectorfile.toPath().startsWith(base.toPath());
	}


	
	/*
	 **********************************************************************************
	 **********************************************************************************
	 * Create JAVA Collector
	 * 
	 */
	public void createJAVACollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String message = "";		
		String collectorengineid = "1";

		String systemid = gdRequest.getParameter("systemid");
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String connectorname = gdRequest.getParameter("connectorname");
		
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
		if (gp_pwparam1 != null)
			try {
				gp_pwparam1 = Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2");
		if (gp_pwparam2 != null)
			try {
				gp_pwparam2 = Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3");
		if (gp_pwparam3 != null)
			try {
				gp_pwparam3 = Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4");
		if (gp_pwparam4 != null)
			try {
				gp_pwparam4 = Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5");
		if (gp_pwparam5 != null)
			try {
				gp_pwparam5 = Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		String variant = gdRequest.getParameter("variant");
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String status = "notscheduled";
		if ((schedule != null) && (!schedule.equals("")) && (!schedule.equals("notscheduled")))
			status = "scheduled";
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		try {
 			if (variant.equalsIgnoreCase("schedule")) { 
				if ((schedule == null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
					schedule = "";
			}

			try {
				
				// try find collectorengine
				DACCollectorEngine daccollectorengine  = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady())
					throw new DACException("ERROR_CE_NOTREADY");				

				// try to find the selected collector
				XML foundcollectors = daccollectorengine.getCollector(null, name, null, null);
				gdRequest.log.info("...foundcollectors: " + foundcollectors);
				if (foundcollectors != null && foundcollectors.hasNodes()) {
					message = "ERROR_COLLECTOR_EXISTS";
				
				} else {
					
					// try to find the selected connector
					XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) 
						throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
					
					String connectorid = xmlConnector.getFirstChild().getValue("connectorid"); 
							
					Map<String, Object> mParameters = new HashMap<String, Object>();
					mParameters.put("systemid", systemid);
					mParameters.put("collectorengineid", collectorengineid);
					mParameters.put("collectorname", name);
					mParameters.put("collectordescription", description);
					mParameters.put("connectorid", connectorid);
					mParameters.put("schedule", schedule);
					mParameters.put("status", status);
					mParameters.put("previouscollectorid", previouscollectorid);
					mParameters.put("loglevel", loglevel);
					mParameters.put("classname", classname);
					mParameters.put("gp_param1", gp_param1);
					mParameters.put("gp_param2", gp_param2);
					mParameters.put("gp_param3", gp_param3);
					mParameters.put("gp_param4", gp_param4);
					mParameters.put("gp_param5", gp_param5);
					mParameters.put("gp_param6", gp_param6);
					mParameters.put("gp_param7", gp_param7);
					mParameters.put("gp_param8", gp_param8);
					mParameters.put("gp_param9", gp_param9);
					mParameters.put("gp_param10", gp_param10);
					mParameters.put("gp_param11", gp_param11);
					mParameters.put("gp_param12", gp_param12);
					mParameters.put("gp_param13", gp_param13);
					mParameters.put("gp_param14", gp_param14);
					mParameters.put("gp_param15", gp_param15);
					mParameters.put("gp_pwparam1", gp_pwparam1);
					mParameters.put("gp_pwparam2", gp_pwparam2);
					mParameters.put("gp_pwparam3", gp_pwparam3);
					mParameters.put("gp_pwparam4", gp_pwparam4);
					mParameters.put("gp_pwparam5", gp_pwparam5);

					if (!isTemplateInDatabase(templateid))
						throw new Exception(message);
					
					// template defaults only fill keys not given by the request
					try (InputStream input = new FileInputStream(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "V210.parameter")) {
			            Properties prop = new Properties();
			            prop.load(input);
			            prop.forEach((key,value)-> {
			            	String skey = (String) key;
			            	if (!mParameters.containsKey(skey))
			            		mParameters.put(skey,value);
			            });
			        } catch (IOException ex) {
						throw new Exception(message);
			        }

					// create collector and get collectorid
					XML xmlCollector = daccollectorengine.importCollectorFromFile( null, Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "_collectorV210.neo4j", mParameters);
					if ((xmlCollector==null) || (!xmlCollector.hasNodes())) {
						throw new DACException("ERROR_COLLECTOR_IMPORT");
					
					} else {
						gdRequest.log.info("...created Collector: " + xmlCollector.getFirstChild());
					}
					if (variant.equalsIgnoreCase("collector")) {
						// modify collectorseries
						String collectorid = xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) {
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
						}
					}
					
					success = true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
				}
			
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}

		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		
		gdResponse.setXMLLogFilter("//parameters");
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}	

		
	
	
	
	/*
	 **********************************************************************************
	 **********************************************************************************
	 * Create JDBC Collector
	 * 
	 */
	public void createJDBCCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean success = false;
		String message = "";		
		String collectorengineid = "1";

		String systemid = gdRequest.getParameter("systemid");
		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		String connectorname = gdRequest.getParameter("connectorname");
		
		String dbdriver = gdRequest.getParameter("dbdriver");
		gdRequest.log.info("...dbdriver: " + dbdriver);
		String dburl = gdRequest.getParameter("dburl");
		gdRequest.log.info("...dburl: " + dburl);
		String dbuser = gdRequest.getParameter("dbuser");
		gdRequest.log.info("...dbuser: " + dbuser);		
		String dbpassword = gdRequest.getParameter("dbpassword");
		if (dbpassword != null) {
			gdRequest.log.info("...dbpassword successfully read.");
		}
		String variant = gdRequest.getParameter("variant");
		gdRequest.log.info("...variant: " + variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid");
		gdRequest.log.info("...previouscollectorid: " + previouscollectorid);
		String schedule = gdRequest.getParameter("schedule");
		gdRequest.log.info("...schedule: " + schedule);
		String status = "notscheduled";
		if ((schedule != null) && (!schedule.equals("")) && (!schedule.equals("notscheduled")))
			status = "scheduled";
		String loglevel = gdRequest.getParameter("loglevel");
		gdRequest.log.info("...loglevel: " + loglevel);
		String templateid = gdRequest.getParameter("templateid");
		gdRequest.log.info("...templateid: " + templateid);

		try {
			dbpassword = Encryption.encrypt(dbpassword, Accounts.gdConfig.getParameter("decryptionhash"));
		} catch (Exception fe) {
		}		

		try {
 			if (variant.equalsIgnoreCase("schedule")) { 
				if ((schedule == null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
					schedule = "";
			}

			try {
				
				// try find collectorengine
				DACCollectorEngine daccollectorengine  = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady())
					throw new DACException("ERROR_CE_NOTREADY");				

				// try to find the selected collector
				XML foundcollectors = daccollectorengine.getCollector(null, name, null, null);
				gdRequest.log.info("...foundcollectors: " + foundcollectors);
				if (foundcollectors != null && foundcollectors.hasNodes()) {
					message = "ERROR_COLLECTOR_EXISTS";
				
				} else {
					
					// try to find the selected connector
					XML xmlConnector = daccollectorengine.findConnectorByName(connectorname.toUpperCase() + "Connector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) 
						throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
					
					String connectorid = xmlConnector.getFirstChild().getValue("connectorid"); 
							
					Map<String, Object> mParameters = new HashMap<String, Object>();
					mParameters.put("systemid", systemid);
					mParameters.put("collectorengineid", collectorengineid);
					mParameters.put("collectorname", name);
					mParameters.put("collectordescription", description);
					mParameters.put("connectorid", connectorid);
					mParameters.put("dbdriver", dbdriver);
					mParameters.put("dburl", dburl);
					mParameters.put("dbuser", dbuser);
					mParameters.put("dbpassword", dbpassword);					
					mParameters.put("status", status);
					mParameters.put("schedule", schedule);
					mParameters.put("previouscollectorid", previouscollectorid);
					mParameters.put("loglevel", loglevel);

					if (!isTemplateInDatabase(templateid))
						throw new Exception(message);
					
					// template defaults only fill keys not given by the request
					try (InputStream input = new FileInputStream(Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "V210.parameter")) {
			            Properties prop = new Properties();
			            prop.load(input);
			            prop.forEach((key,value)-> {
			            	String skey = (String) key;
			            	if (!mParameters.containsKey(skey))
			            		mParameters.put(skey,value);
			            });
			        } catch (IOException ex) {
						throw new Exception(message);
			        }					
					
					// create collector and get collectorid
					XML xmlCollector = daccollectorengine.importCollectorFromFile( null, Accounts.resourcepath + "database" + File.separator + "CREATE_" + templateid + "_collectorV210.neo4j", mParameters);
					if ((xmlCollector==null) || (!xmlCollector.hasNodes())) {
						throw new DACException("ERROR_COLLECTOR_IMPORT");
					
					} else {
						gdRequest.log.info("...created Collector: " + xmlCollector.getFirstChild());
					}
					
					if (variant.equalsIgnoreCase("collector")) {
						// modify collectorseries
						String collectorid = xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) {
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
						}
					}
										
					success = true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
				}
			
			} catch (DACException e) {
				throw new Exception(e.getLocalizedMessage());
			}

		} catch (Exception e) {
			gdResponse.setError(e.getLocalizedMessage());
		}
		
		gdResponse.setXMLLogFilter("//parameters");
		if (success) {
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		} else {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}

		
}
