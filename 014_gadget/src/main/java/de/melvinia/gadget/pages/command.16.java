package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.DataHelper;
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

	private static String templateFilePath(String templateid, String suffix) throws IOException
	{
		String path=Accounts.resourcepath+"database"+File.separator+"CREATE_"+templateid+suffix;
		String basePath=new File(Accounts.resourcepath+"database").getCanonicalPath()+File.separator;
		if (!new File(path).getCanonicalPath().startsWith(basePath))
		{
			throw new IOException("ERROR_TEMPLATE_NOTFOUND");
		}
		return path;
	}
	

	public void createCSVCollector(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success=false;
        //---Parameter-----
        String message="";
        String collectorengineid="1";
        String systemid=gdRequest.getParameter("systemid");
        String name=gdRequest.getParameter("name");
        gdRequest.log.info("...name: "+name);
        String description=gdRequest.getParameter("description");
        gdRequest.log.info("...description: "+description);
        String connectorname=gdRequest.getParameter("connectorname");
        String workpath=gdRequest.getParameter("workpath");
        gdRequest.log.info("...workpath: "+workpath);
        //--CSV PARAMETERS-----
        String csvfileencoding=gdRequest.getParameter("csvfileencoding");
        gdRequest.log.info("...csvfileencoding: "+csvfileencoding);
        String csvdelimiter=gdRequest.getParameter("csvdelimiter");
        gdRequest.log.info("...csvdelimiter: "+csvdelimiter);
        String csvfirstcolumnnames=gdRequest.getParameter("csvfirstcolumnnames");
        gdRequest.log.info("...csvfirstcolumnnames: "+csvfirstcolumnnames);
        String csvcolumnnamesstring=gdRequest.getParameter("csvcolumnnamesstring");
        gdRequest.log.info("...csvcolumnnamesstring: "+csvcolumnnamesstring);
        String variant=gdRequest.getParameter("variant");
        gdRequest.log.info("...variant: "+variant);
        String previouscollectorid=gdRequest.getParameter("previouscollectorid");
        gdRequest.log.info("...previouscollectorid: "+previouscollectorid);
        //---Schedule-----
        String schedule=gdRequest.getParameter("schedule");
        gdRequest.log.info("...schedule: "+schedule);
        String status="notscheduled";
        if ((schedule!=null) && ((!schedule.equals("")) && (!schedule.equals("notscheduled"))))
        {
        	status="scheduled";
        }
        
        String loglevel=gdRequest.getParameter("loglevel");
        gdRequest.log.info("...loglevel: "+loglevel);
        //---Template-----
        String templateid=gdRequest.getParameter("templateid");
        gdRequest.log.info("...templateid: "+templateid);
        
        try
        {
        	if (variant.equalsIgnoreCase("schedule"))
        	{
        		if((schedule==null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
        		{
        			schedule="";
        		}	
        	}
	        
	        try
	        {
	        	DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
		        if (!daccollectorengine.isReady())
			    {
					throw new DACException("ERROR_CE_NOTREADY");
			    }
		        // 1. Check if a Collector with same name already exists
				XML foundcollectors=daccollectorengine.getCollector(null,name,null,null);
				gdRequest.log.info("...foundcollectors: "+foundcollectors);
				if (foundcollectors!=null && foundcollectors.hasNodes())
				{
					message="ERROR_COLLECTOR_EXISTS";
				}
				else
				{
					// 2. Find Connector
					XML xmlConnector=daccollectorengine.findConnectorByName(connectorname.toUpperCase()+"Connector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) throw new DACException("ERROR_CONNECTOR_NOUTFOUND");
					String connectorid=xmlConnector.getFirstChild().getValue("connectorid");

					// 3. LookUp system name
					String systemname=DataHelper.getSystemnameById(gdRequest.log, systemid);
					gdRequest.log.info("...systemname "+systemname);
					
					// 4. Create Collector from Template 
					Map<String,Object> mParameters = new HashMap<String,Object>();
					mParameters.put("systemid"            , systemid);
					mParameters.put("collectorname"       , name);
					mParameters.put("collectordescription", description);
					mParameters.put("collectorengineid"   , collectorengineid);
					mParameters.put("name"                , name);
					mParameters.put("description"         , description);
					mParameters.put("connectorid"         , connectorid);
					mParameters.put("workpath"            , workpath);
					mParameters.put("csvfileencoding"     , csvfileencoding);
					mParameters.put("csvdelimiter"        , csvdelimiter);
					mParameters.put("csvfirstcolumnnames" , csvfirstcolumnnames);
					mParameters.put("csvcolumnnamesstring", csvcolumnnamesstring);
					mParameters.put("schedule"            , schedule);
					mParameters.put("status"              , status);
					mParameters.put("previouscollectorid" , previouscollectorid);
					mParameters.put("loglevel"            , loglevel);
					
					// Read specific Parameters File
			        try (InputStream input = new FileInputStream(templateFilePath(templateid, "V210.parameter")))
			        {
			            Properties prop = new Properties();
			            // load a properties file
			            prop.load(input);
			            // put into Map, request values take precedence
			            prop.forEach((key, value) -> {
			            	String skey = (String) key;
			            	if (!mParameters.containsKey(skey))
			            	{
			            		mParameters.put(skey,value);
			            	}
					    });
			        } 
			        catch (IOException ex)
			        {
			            throw new Exception(message);
			        } 
			        // create collector
					XML xmlCollector=daccollectorengine.importCollectorFromFile(null, templateFilePath(templateid, "_collectorV210.neo4j"), mParameters);
					if (xmlCollector==null || !xmlCollector.hasNodes()) throw new DACException("ERROR_COLLECTOR_IMPORT");
					gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());
										
					// modify collector series
					if (variant.equalsIgnoreCase("collector"))
					{
						String collectorid=xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) throw new DACException("ERROR_COLLECTORSERIES_MODIFY");	
					}
					success=true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		        }
		    }
		    catch (DACException e) 
		    {
		    	throw new Exception(e.getLocalizedMessage());
		    }
        }
        catch (Exception e) 
        {
        	gdResponse.setError(e.getLocalizedMessage());
        }
        gdResponse.setXMLLogFilter("//parameters");
		if (success==true)
		{
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		}
		else
        {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}
	
	public void createScriptCollector(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success=false;
        //---Parameter-----
        String message="";
        String collectorengineid="1";
        String systemid=gdRequest.getParameter("systemid");
        String name=gdRequest.getParameter("name");
        String description=gdRequest.getParameter("description");
        String connectorname=gdRequest.getParameter("connectorname");
        // Collectorparameters
        String gp_param1=gdRequest.getParameter("gp_param1");
        gdRequest.log.info("...gp_param1: "+gp_param1);
        String gp_param2=gdRequest.getParameter("gp_param2");
        gdRequest.log.info("...gp_param2: "+gp_param2);
        String gp_param3=gdRequest.getParameter("gp_param3");
        gdRequest.log.info("...gp_param3: "+gp_param3);
        String gp_param4=gdRequest.getParameter("gp_param4");
        gdRequest.log.info("...gp_param4: "+gp_param4);
        String gp_param5=gdRequest.getParameter("gp_param5");
        gdRequest.log.info("...gp_param5: "+gp_param5);
        String gp_param6=gdRequest.getParameter("gp_param6");
        gdRequest.log.info("...gp_param6: "+gp_param6);
        String gp_param7=gdRequest.getParameter("gp_param7");
        gdRequest.log.info("...gp_param7: "+gp_param7);
        String gp_param8=gdRequest.getParameter("gp_param8");
        gdRequest.log.info("...gp_param8: "+gp_param8);
        String gp_param9=gdRequest.getParameter("gp_param9");
        gdRequest.log.info("...gp_param9: "+gp_param9);
        String gp_param10=gdRequest.getParameter("gp_param10");
        gdRequest.log.info("...gp_param10: "+gp_param10);
        String gp_param11=gdRequest.getParameter("gp_param11");
        gdRequest.log.info("...gp_param11: "+gp_param11);
        String gp_param12=gdRequest.getParameter("gp_param12");
        gdRequest.log.info("...gp_param12: "+gp_param12);
        String gp_param13=gdRequest.getParameter("gp_param13");
        gdRequest.log.info("...gp_param13: "+gp_param13);
        String gp_param14=gdRequest.getParameter("gp_param14");
        gdRequest.log.info("...gp_param14: "+gp_param14);
        String gp_param15=gdRequest.getParameter("gp_param15");
        gdRequest.log.info("...gp_param15: "+gp_param15);
        String gp_pwparam1=gdRequest.getParameter("gp_pwparam1");
        if (gp_pwparam1!=null)
        {
        	try
        	{
        		gp_pwparam1=Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam2=gdRequest.getParameter("gp_pwparam2");
        if (gp_pwparam2!=null)
        {
        	try
        	{
        		gp_pwparam2=Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam3=gdRequest.getParameter("gp_pwparam3");
        if (gp_pwparam3!=null)
        {
        	try
        	{
        		gp_pwparam3=Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam4=gdRequest.getParameter("gp_pwparam4");
        if (gp_pwparam4!=null)
        {
        	try
        	{
        		gp_pwparam4=Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }
        String gp_pwparam5=gdRequest.getParameter("gp_pwparam5");
        if (gp_pwparam5!=null)
        {
        	try
        	{
        		gp_pwparam5=Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash"));
        	}
        	catch (Exception e1)
        	{
        		e1.printStackTrace();
        	}
        }

        String variant=gdRequest.getParameter("variant");
        gdRequest.log.info("...variant: "+variant);
        String previouscollectorid=gdRequest.getParameter("previouscollectorid");
        gdRequest.log.info("...previouscollectorid: "+previouscollectorid);
        //---Schedule-----
        String schedule=gdRequest.getParameter("schedule");
        gdRequest.log.info("...schedule: "+schedule);
        String status="notscheduled";
        if ((schedule!=null) && ((!schedule.equals("")) && (!schedule.equals("notscheduled"))))
        {
        	status="scheduled";
        }
                
        String loglevel=gdRequest.getParameter("loglevel");
        gdRequest.log.info("...loglevel: "+loglevel);
        //---Template-----
        String templateid=gdRequest.getParameter("templateid");
        gdRequest.log.info("...templateid: "+templateid);
        
        try
        {
        	if (variant.equalsIgnoreCase("schedule"))
        	{
        		if((schedule==null) || (schedule.equalsIgnoreCase("0 0 0 0 0")))
        		{
        			schedule="";
        		}	
        	}
	        
	        try
	        {
	        	DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
		        if (!daccollectorengine.isReady())
			    {
					throw new DACException("ERROR_CE_NOTREADY");
			    }
		        // 1. Check if a Collector with same name already exists
				XML foundcollectors=daccollectorengine.getCollector(null,name,null,null);
				gdRequest.log.info("...foundcollectors: "+foundcollectors);
				if (foundcollectors!=null && foundcollectors.hasNodes())
				{
					message="ERROR_COLLECTOR_EXISTS";
				}
				else
				{
					// 2. Find Script Connector
					XML xmlConnector=daccollectorengine.findConnectorByName("ScriptConnector");
					if (xmlConnector==null || !xmlConnector.hasNodes()) throw new DACException("ERROR_CONNECTOR_NOTFOUND");
					String connectorid=xmlConnector.getFirstChild().getValue("connectorid");
					
					// 3. Create Collector from Template 
					 
					Map<String,Object> mParameters = new HashMap<String,Object>();
					mParameters.put("systemid"            , systemid);
					mParameters.put("collectorengineid"   , collectorengineid);
					mParameters.put("collectorname"       , name);
					mParameters.put("collectordescription", description);
					mParameters.put("connectorid"         , connectorid);
					mParameters.put("schedule"            , schedule);
					mParameters.put("status"              , status);
					mParameters.put("previouscollectorid" , previouscollectorid);
					mParameters.put("loglevel"            , loglevel);

					// Collectorparameters
					mParameters.put("gp_param1"           , gp_param1);
					mParameters.put("gp_param2"           , gp_param2);
					mParameters.put("gp_param3"           , gp_param3);
					mParameters.put("gp_param4"           , gp_param4);
					mParameters.put("gp_param5"           , gp_param5);
					mParameters.put("gp_param6"           , gp_param6);
					mParameters.put("gp_param7"           , gp_param7);
					mParameters.put("gp_param8"           , gp_param8);
					mParameters.put("gp_param9"           , gp_param9);
					mParameters.put("gp_param10"          , gp_param10);
					mParameters.put("gp_param11"          , gp_param11);
					mParameters.put("gp_param12"          , gp_param12);
					mParameters.put("gp_param13"          , gp_param13);
					mParameters.put("gp_param14"          , gp_param14);
					mParameters.put("gp_param15"          , gp_param15);
					// Encrypted password parameters
					mParameters.put("gp_pwparam1"         , gp_pwparam1);
					mParameters.put("gp_pwparam2"         , gp_pwparam2);
					mParameters.put("gp_pwparam3"         , gp_pwparam3);
					mParameters.put("gp_pwparam4"         , gp_pwparam4);
					mParameters.put("gp_pwparam5"         , gp_pwparam5);
					
					// Read specific Parameters File
			        try (InputStream input = new FileInputStream(templateFilePath(templateid, "V210.parameter")))
			        {
			            Properties prop = new Properties();
			            // load a properties file
			            prop.load(input);
			            // put into Map, file values override request values
			            prop.forEach((key, value) -> {
			            	String skey = (String) key;
			            	mParameters.put(skey,value);
					    });
			        } 
			        catch (IOException ex)
			        {
			            throw new Exception(message);
			        } 
					
					
					// create collector
					XML xmlCollector=daccollectorengine.importCollectorFromFile(null, templateFilePath(templateid, "_collectorV210.neo4j"), mParameters);
					if (xmlCollector==null || !xmlCollector.hasNodes()) throw new DACException("ERROR_COLLECTOR_IMPORT");
					gdRequest.log.info("...created Collector: "+xmlCollector.getFirstChild());
										
					// modify collector series
					if (variant.equalsIgnoreCase("collector"))
					{
						String collectorid=xmlCollector.getFirstChild().getValue("collectorid");
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid)) throw new DACException("ERROR_COLLECTORSERIES_MODIFY");	
					}
					success=true;
					gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		        }
		    }
		    catch (DACException e) 
		    {
		    	throw new Exception(e.getLocalizedMessage());
		    }
        }
        catch (Exception e) 
        {
        	gdResponse.setError(e.getLocalizedMessage());
        }
        gdResponse.setXMLLogFilter("//parameters");
		if (success==true)
		{
			gdResponse.setSuccess("SUCCESS_COLLECTOR_CREATE");
		}
		else
        {
			gdResponse.setError(message);
		}
		gdResponse.setXMLLogFilter("//parameters");
	}
	
	public void uploadFile(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse) throws DACException
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
		
        String collectorid=gdRequest.getParameter("collectorid");
        gdRequest.log.info("...collectorid: "+collectorid);
        String nodecollectionid=gdRequest.getParameter("nodecollectionid");
        gdRequest.log.info("...nodecollectionid: "+nodecollectionid);
        String filetype=gdRequest.getParameter("filetype");
        gdRequest.log.info("...filetype: "+filetype);
        String file=gdRequest.getParameter("file");
        gdRequest.log.info("...file: "+file);
        String filedummy=gdRequest.getParameter("filedummy");
        gdRequest.log.info("...filedummy: "+filedummy);

        String collectorengineid="1";
		DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
		if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");
		
		XML ret=new XML("parameters");
	}
	
	public void getFileList(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
		
        String collectorid=gdRequest.getParameter("collectorid");
        gdRequest.log.info("...collectorid: "+collectorid);
        String nodecollectionid=gdRequest.getParameter("nodecollectionid");
        gdRequest.log.info("...nodecollectionid: "+nodecollectionid);
        String filetype=gdRequest.getParameter("filetype");
        gdRequest.log.info("...filetype: "+filetype);
	}

	public void modifyCSVNodeCollection(GadgetRequest gdRequest,GadgetSession gdSession,GadgetResponse gdResponse)
	{
        DACSession	dacsession=(DACSession)gdSession.getParameterFromSession("dacsession");
        Boolean success=false;
        //---Parameter-----
        String message="";
        String collectorengineid="1";
        String nodecollectionid=gdRequest.getParameter("nodecollectionid");
        gdRequest.log.info("...nodecollectionid: "+nodecollectionid);
        String collectorid=gdRequest.getParameter("collectorid");
        gdRequest.log.info("...collectorid: "+collectorid);
        String name=gdRequest.getParameter("name");
        gdRequest.log.info("...name: "+name);
        String description=gdRequest.getParameter("description");
        gdRequest.log.info("...description: "+description);
        String status=gdRequest.getParameter("status");
        gdRequest.log.info("...status: "+status);
        String processingmode=gdRequest.getParameter("processingmode");
        gdRequest.log.info("...processingmode: "+processingmode);
        String threshold=gdRequest.getParameter("threshold");
        gdRequest.log.info("...threshold: "+threshold);
        String csvfileencoding=gdRequest.getParameter("csvfileencoding");
        gdRequest.log.info("...csvfileencoding: "+csvfileencoding);
        String csvdelimiter=gdRequest.getParameter("csvdelimiter");
        gdRequest.log.info("...csvdelimiter: "+csvdelimiter);
        String csvfirstcolumnnames=gdRequest.getParameter("csvfirstcolumnnames");
        gdRequest.log.info("...csvfirstcolumnnames: "+csvfirstcolumnnames);
        String csvcolumnnamesstring=gdRequest.getParameter("csvcolumnnamesstring");
        gdRequest.log.info("...csvcolumnnamesstring: "+csvcolumnnamesstring);
        String existcsvfile=gdRequest.getParameter("existcsvfile");
        gdRequest.log.info("...existcsvfile: "+existcsvfile);
        String existscriptfile=gdRequest.getParameter("existscriptfile");
        gdRequest.log.info("...existscriptfile: "+existscriptfile);

        
        try
        {
	        try
	        {
	        	DACCollectorEngine daccollectorengine=new DACCollectorEngine(dacsession,collectorengineid,null);
	
	        	String resourcepath = "";
	        	String scriptfile   = "";
	        	gdRequest.log.info("...resourcepath: "+resourcepath);
	        	
	            XML xmlParameters=new XML("parameters");
				xmlParameters.appendNode("file"             , existcsvfile);
	            xmlParameters.appendNode("format"           , csvfileencoding);
	            xmlParameters.appendNode("delimiter"        , csvdelimiter);
	        	xmlParameters.appendNode("firstcolumnnames" , csvfirstcolumnnames);
	        	xmlParameters.appendNode("columnnames"      , csvcolumnnamesstring);
	        	xmlParameters.appendNode("scriptfile"       , existscriptfile);
	        	xmlParameters.appendNode("duplicatecheck"   , "false");
	        	
		        if (!daccollectorengine.isReady())
			    {
					throw new DACException("ERROR_CE_NOTREADY");
			    }
		        gdRequest.log.info("...xmlParameters!!!!: "+xmlParameters);
		        if (!daccollectorengine.modifyNodeCollection(nodecollectionid, name, description, status, processingmode, threshold , xmlParameters )) 
		        {
		        	throw new DACException("ERROR_NODECOLLECTION_MODIFY");
		        }
		        
		    }
		    catch (DACException e) 
		    {
		    	throw new Exception(e.getLocalizedMessage());
		    }
	        gdResponse.setSuccess("SUCCESS_NODECOLLECTION_MODIFY");
        }
        catch (Exception e) 
        {
        	gdResponse.setError(e.getLocalizedMessage());
        }
        gdResponse.setXMLLogFilter("//parameters");
	}
}
