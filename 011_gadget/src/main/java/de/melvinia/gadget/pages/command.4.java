package de.melvinia.gadget.pages;
import de.melvinia.gadget.EntraID;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.entraid.base.DACActionEntraID;
import de.melvinia.plugin.daccord.extensions.entraid.dac.DACEntraIDHistoryDataHelper;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.xml.XML;

/**
 * Gadget page whose public methods each serve one request. Each reads the DAC session stored under
 * "dacsession" and writes XML, a stylesheet or a file to the response.
 */
public class command implements GadgetPage
{

	public void getHistoryRoleData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
	    

		gdRequest.log.info("getHistoryRoleData()...[running]");

		String uniqueid  = gdRequest.getParameter("uniqueid");
		String systemid  = gdRequest.getParameter("systemid");
		String days      = gdRequest.getParameter("ftDays");
	  
		// The days filter is passed as the raw string from "ftDays"; this page does no parsing or
		// range check.
		XML xmlHistoryRoleData = dacHistoryDataHelper.getHistoryRoleData(uniqueid, days, systemid);
		
		gdRequest.log.info("getHistoryRoleData...:" + xmlHistoryRoleData);	
		
		gdResponse.appendXML(xmlHistoryRoleData);
		
	}
	
	
	public void getHistoryRoleDataByObjectcode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();

	    gdRequest.log.info("getHistoryRoleDataByObjectcode()...[running]");

		String uniqueid   = gdRequest.getParameter("uniqueid");
		String systemid   = gdRequest.getParameter("systemid");
		String days       = gdRequest.getParameter("ftDays");
		String objectcode = gdRequest.getParameter("ftObjectcode");
	  
		// Same as getHistoryRoleData, narrowed by the "ftObjectcode" parameter.
		XML xmlHistoryRoleData = dacHistoryDataHelper.getHistoryRoleDataByObjectcode(uniqueid, objectcode, days, systemid);
		
		gdRequest.log.info("getHistoryRoleDataByObjectcode...:" + xmlHistoryRoleData);	
		
		gdResponse.appendXML(xmlHistoryRoleData);
		
	}	
	
	
	public void getLicenseDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		gdRequest.log.debug("gdResponse" + gdResponse);
		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    DACActionEntraID   dacaction          = new DACActionEntraID(dacsession);

	    gdRequest.log.info("...[running]");
	  
		gdRequest.log.info("...uniqueid: "+gdRequest.getParameter("uniqueid"));
		String uniqueid = gdRequest.getParameter("uniqueid");
	  
		XML xmlLicenseDetails = dacaction.getEntraIDLicenseplanDataHelper().getDetails(uniqueid);
		
		gdResponse.appendXML(xmlLicenseDetails);
	}
	
	
	public void exportLicenseDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    DACActionEntraID   dacaction          = new DACActionEntraID(dacsession);

	    gdRequest.log.info("...[running]");
	  
	    String exporttype  = gdRequest.getParameter("exporttype");
	    gdRequest.log.info("...exporttype:"+ exporttype);
	    
	    String orientation = gdRequest.getParameter("orientation");
	    gdRequest.log.info("...orientation:"+ orientation);
	    
	    String uniqueid = gdRequest.getParameter("uniqueid");
	    String systemid = gdRequest.getParameter("systemid");
	    
        gdRequest.log.info("uniqueid..."+": " + uniqueid);
        gdRequest.log.info("systemid..."+": " + systemid);
        
        try 
        {
        	
    		XML xmlLicenseplanDetails = dacaction.getEntraIDLicenseplanDataHelper().getDetails(uniqueid);
    		
            // Service plans are resolved in the session language, while details and members use
            // only the ids.
            XML xmlEntraIDLicenseMemberships = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDServicePlansForLicense(uniqueid, gdSession.getLanguage());
	    		
            XML xmlEntraIDLicenseplanMembers = dacaction.getEntraIDLicenseplanDataHelper().getEntraIDLicenseplanMembers(uniqueid, systemid);
            
        	// Build xml for export...
            XML xmlData = new XML("data");
            xmlData.appendXML(xmlLicenseplanDetails);	
            
            XML xmlLicenseMemberships = new XML("licensememberships");
            xmlLicenseMemberships.appendXML(xmlEntraIDLicenseMemberships);
            xmlData.appendXML(xmlLicenseMemberships);
            
            XML xmlLicenseplanMembers = new XML("licenseplanmembers");  
            xmlLicenseplanMembers.appendXML(xmlEntraIDLicenseplanMembers);
            xmlData.appendXML(xmlLicenseplanMembers);
            
            gdRequest.log.info("#########################");
      	    gdRequest.log.info("" + xmlData);
    	    gdRequest.log.info("#########################");
      	    
      	    // The three branches must stay in step with the response branches further down, which
      	    // test exporttype the same way to pick the file name and response type.
      	    ExportDocument.DocumentType documenttype = null;
            String stylefile = "";
            String encoding = "UTF-8";
            // Export types are compared case-insensitively. Anything other than "pdf" or "csv"
            // falls through to HTML.
            if ( exporttype.equalsIgnoreCase("pdf") )
            {
            	
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
                // Only "landscape", case-insensitive, selects the landscape PDF stylesheet; any
                // other orientation uses portrait.
                if ( orientation.equalsIgnoreCase("landscape") )
                {
                	stylefile = "entraid_licenses_details_pdf_landscape.xsl";
                }
                else
                {
                	stylefile = "entraid_licenses_details_pdf.xsl"; 
                }
            	
            } else if ( exporttype.equalsIgnoreCase("csv") ) {
            	
            	stylefile = "entraid_licenses_details_csv.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
                // CSV is rendered in Windows-1252 rather than UTF-8; the response encoding is set
                // to match at the CSV branch below.
                encoding = "Windows-1252";
            }
            else
            {
                stylefile = "entraid_license_details_html.xsl";
                documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
                
            }
            
            ExportDocument exportDocument = new ExportDocument(gdSession.getLanguage(),stylefile,documenttype);
            exportDocument.setEncoding(encoding);
      	    byte[] data = EntraID.exportengine.render(exportDocument,xmlData);
      	    if ( exporttype.equalsIgnoreCase("pdf") )
            {
      	    	gdResponse.setType("ATTACHMENT");
      	    	gdResponse.setFile("entraid_license_details.pdf",data);
      	    }
      	    else if ( exporttype.equalsIgnoreCase("csv") )
      	    {
        		// This keeps the response encoding the same as the Windows-1252 used when
        		// rendering the CSV.
        		gdResponse.setEncoding("Windows-1252");
      	    	gdResponse.setType("ATTACHMENT");
      	    	gdResponse.setFile("entraid_license_details.csv",data);
      	    }
      	    else
      	    {
      	    	// HTML is sent as type "FILE", while PDF and CSV are sent as "ATTACHMENT".
      	    	gdResponse.setType("FILE");
      	    	gdResponse.setFile("entraid_license_details.html",data);
            }
            
        } 
        catch (ExportException e)  // From exportengine.render()
        {
		    // Only render failures are caught; the client gets an error flag and no file.
		    gdRequest.log.error("...[ERROR]: ", e);
		    gdResponse.setError();
        }        
        
	}	
	
	
	public void getPoliciesSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    DACAction          dacaction          = new DACAction(dacsession);

	    gdRequest.log.info("...[running]");
		
		// The summary is always fetched for the fixed scope "entraid" and role "admin"; nothing
		// from the request changes it.
		XML xmlPoliciesSummary = dacaction.getPoliciesSummary("entraid","admin"); 
		
		gdResponse.appendXML(xmlPoliciesSummary);
		
	}
	
	
	public void getPoliciesOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{

		DACSession         dacsession         =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACAction          dacaction          = new DACAction(dacsession);

	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String riskfilter = gdRequest.getParameter("riskfilter");
		
		// Same fixed scope and role as the summary; only the risk filter and session language
		// vary.
		XML xmlPoliciesOverview = dacaction.getPoliciesOverview("entraid","admin",riskfilter,language);
		gdResponse.appendXML(xmlPoliciesOverview);
		
	}
	
	
	public void getPolicyDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			// A DACSessionException is only printed, so no summary is produced and the response
			// gets no policy data.
			thispolicy = new DACPolicy(dacsession, policyid, language);
			thispolicy.run();
			
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		// This depends on the constructor having succeeded; it runs after the try block whether or
		// not it did.
		gdResponse.appendXML(thispolicy.getSummaryXML());
		
	}
	
	
	public void getPolicyFirstData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPolicyFirstData = thispolicy.getFirstDataXML();
		    gdRequest.log.debug("...: "+xmlPolicyFirstData.toFormatedString());
		    
		    gdResponse.appendXML(xmlPolicyFirstData);
		 
		    String xslPolicyFirstData = thispolicy.getFirstDataXSL();
		     gdRequest.log.debug("...: "+xslPolicyFirstData);	
				
			// The policy's XSL is attached to the response only when a quality level is given and
			// it is not "development". Without a level, or with "development", the XML goes out
			// without a stylesheet.
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslPolicyFirstData);
			}			
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	public void getPolicySecondData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String objectid = gdRequest.getParameter("objectid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPolicySecondData = thispolicy.getSecondDataXML(objectid);
		    gdRequest.log.debug("...: "+xmlPolicySecondData.toFormatedString());
		    
		    gdResponse.appendXML(xmlPolicySecondData);
		    
		    String xslPolicySecondData = thispolicy.getSecondDataXSL();
		    gdRequest.log.debug("...: "+xslPolicySecondData);
			
			// The stylesheet is attached under the same quality-level rule as the first data view.
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslPolicySecondData);
			}	
		    
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	public void getPolicyThirdData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
		  
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String objectid = gdRequest.getParameter("objectid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPolicyThirdData = thispolicy.getThirdDataXML(objectid);
		    gdRequest.log.debug("...: "+xmlPolicyThirdData.toFormatedString());		    
		    gdResponse.appendXML(xmlPolicyThirdData);		    
		    String xslPolicyThirdData = thispolicy.getThirdDataXSL();
		    gdRequest.log.debug("...: "+xslPolicyThirdData);				
			// The stylesheet is attached under the same quality-level rule as the first data view.
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslPolicyThirdData);
			}
			
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}		
	
	
	public void getPolicyNote(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			String xslNote = thispolicy.getNoteXSL();
		    gdRequest.log.debug("...: "+xslNote);
		    
			// This response carries no XML, only the note stylesheet, and only outside the
			// "development" level.
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				gdResponse.setStylestring(xslNote);
			}		    
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}
	
	
	public void getPolicyHistoryData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String duration = gdRequest.getParameter("duration");
		 
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			// The policy's own XML is appended before the history data, so the response holds both
			// in that order.
			gdResponse.appendXML(thispolicy.xml());
			
			XML xmlHistoryData = thispolicy.getHistoryDataXML(duration);
		    gdRequest.log.debug("...: "+xmlHistoryData.toFormatedString());
		    
		    gdResponse.appendXML(xmlHistoryData);
		 
		    String xslHistory = thispolicy.getHistoryXSL();
		    gdRequest.log.debug("...xslHistory: "+xslHistory);	
			
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
			}	
		
		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	public void getPolicyPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		DACPolicy thispolicy = null;
		 try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			
			XML xmlPrintData = thispolicy.getPrintDataXML();
			
			XML xmlData = new XML("data");
    		xmlData.appendXML(thispolicy.getSummaryXML());
    		xmlData.appendXML(xmlPrintData);		
			
    		ExportDocument.DocumentType documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
	    	ExportDocument exportDocument = null;
	    	// Any quality level other than "development", case-insensitive, uses the XSL string
	    	// supplied by the policy. A "development" or missing level loads a style file named
	    	// after the policy id instead.
	    	if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
	    		String xslPrint = thispolicy.getPrintXSL();
				gdRequest.log.debug("...xslPrint: "+xslPrint); 
				exportDocument = new ExportDocument(language,documenttype,xslPrint);
				gdResponse.setStylestring(xslPrint);
			}
	    	else
	    	{
	    		// The policy id becomes part of the style file name here, so it is checked first;
	    		// a rejected id sets the error flag and returns before anything is rendered.
	    		if ( !isPlainName(policyid) )
	    		{
	    			gdRequest.log.error("...invalid policyid: " + policyid);
	    			gdResponse.setError();
	    			return;
	    		}
	    		// For example, policyid "7" gives "policy_7_print.xsl".
	    		String stylefile = "policy_"+policyid+"_print.xsl";
	    		exportDocument = new ExportDocument(language,stylefile,documenttype);
	    	}
    			
	    	byte[] data = EntraID.exportengine.render(exportDocument,xmlData);
			gdResponse.setType("ATTACHMENT");
			// The attachment name always ends in ".pdf", even though the document type chosen
			// above is HTML.
			gdResponse.setFile("policy_"+thispolicy.getName()+".pdf",data);	

		} 
		 catch (DACSessionException e)
		 {
			e.printStackTrace();
		}
		 catch (ExportException e)
		 {
			e.printStackTrace();
		}
		
		
	}	
	
	
	public void getPolicyExportData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		
		
		DACSession  dacsession   = (DACSession) gdSession.getParameterFromSession("dacsession");
	    gdRequest.log.info("...[running]");
	    String language = gdSession.getLanguage();
		String policyid = gdRequest.getParameter("policyid");
		String qualitylevel = gdRequest.getParameter("qualitylevel");
		String exporttype = gdRequest.getParameter("exporttype");
		
		DACPolicy thispolicy = null;
		try 
		 {
			thispolicy = new DACPolicy(dacsession, policyid, language);
			thispolicy.run();
			
			XML xmlData = new XML("data");
			xmlData.appendXML(thispolicy.getSummaryXML());
			
			ExportDocument.DocumentType documenttype = null;
			
			// Any export type other than "pdf", case-insensitive, is rendered as CSV.
			if (exporttype.equalsIgnoreCase("pdf"))
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_PDF;
				XML xmlExportData = thispolicy.getExportpdfDataXML();
				xmlData.appendXML(xmlExportData);
			}	
			else
			{
				documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_CSV;
				XML xmlExportData = thispolicy.getExportpdfDataXML();
				xmlData.appendXML(xmlExportData);
			}
			
			ExportDocument exportDocument = null;
			
			// Same split as in getPolicyPrintData: non-development levels take the policy's own
			// XSL string, chosen by export type, and other levels build the file name from request
			// values.
			if ( qualitylevel != null && !qualitylevel.equalsIgnoreCase("development") )
			{
				String xslExport = "";
				// Only "pdf" selects the PDF stylesheet; every other export type gets the CSV
				// stylesheet, which matches the document type chosen above.
				if (exporttype.equalsIgnoreCase("pdf"))
				{
					xslExport = thispolicy.getExportpdfXSL();
				}
				else
				{
					xslExport = thispolicy.getExportcsvXSL();
				}
				
				gdRequest.log.debug("[xslExport] = "+xslExport);					
				gdRequest.log.debug("...xslExport: "+xmlData);
				
				exportDocument = new ExportDocument(language,documenttype,xslExport);
				gdResponse.setStylestring(xslExport);
				
			}
			else
			{
				// Both policyid and exporttype go into the style file name below, so both must
				// pass the check before it is built.
				if ( !isPlainName(policyid) || !isPlainName(exporttype) )
				{
					gdRequest.log.error("...invalid policyid or exporttype: " + policyid + ", " + exporttype);
					gdResponse.setError();
					return;
				}
				// For example, policyid "7" and exporttype "csv" give "policy_7_export_csv.xsl".
				String stylefile = "policy_"+policyid+"_export_"+exporttype+".xsl";
				
				gdRequest.log.debug("[stylefile] = "+stylefile);
				exportDocument = new ExportDocument(language,stylefile,documenttype);
			}
			
			byte[] data = EntraID.exportengine.render(exportDocument,xmlData);
			gdResponse.setType("ATTACHMENT");
			// The file extension is the raw exporttype, and spaces in the policy name become
			// underscores. For example, policy "My Rule" with type "pdf" gives
			// "policy_My_Rule.pdf".
			String filename = "policy_"+thispolicy.getName()+"."+exporttype;
			filename = filename.replace(" ","_");
			gdRequest.log.debug("getPolicyPrintData()..."+"filename: " + filename);
			gdResponse.setFile(filename,data);	

		} 
		catch (DACSessionException e)
		 {
		    gdRequest.log.error("...DACSessionException...", e);
			System.out.print(e);
		}
		catch (ExportException e)
		{
  		    // Render failures are only logged here; no error flag is set on the response.
  		    gdRequest.log.error("...", e);
		}		
					
	}	
	
	
	public void getHistoryUserData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
	    

		gdRequest.log.info("getHistoryUserData()...[running]");

		String uniqueid  = gdRequest.getParameter("uniqueid");
		String systemid  = gdRequest.getParameter("systemid");
		String days      = gdRequest.getParameter("ftDays");
	  
		XML xmlHistoryUserData = dacHistoryDataHelper.getHistoryUserData(uniqueid, days, systemid);
		
		gdRequest.log.info("getHistoryUserData...:" + xmlHistoryUserData);	
		
		gdResponse.appendXML(xmlHistoryUserData);
		
	}
	
	
	
	
	public void getHistoryUserDataByObjectcode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();

	    gdRequest.log.info("getHistoryUserDataByObjectcode()...[running]");

		String uniqueid   = gdRequest.getParameter("uniqueid");
		String systemid   = gdRequest.getParameter("systemid");
		String days       = gdRequest.getParameter("ftDays");
		String objectcode = gdRequest.getParameter("ftObjectcode");
	  
		XML xmlHistoryUserDataByObjectcode = dacHistoryDataHelper.getHistoryUserDataByObjectcode(uniqueid, objectcode, days, systemid);
		
		gdRequest.log.info("getHistoryUserDataByObjectcode...:" + xmlHistoryUserDataByObjectcode);	
		
		gdResponse.appendXML(xmlHistoryUserDataByObjectcode);
		
	}	
	
	
	public void getHistoryUserMembershipData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException 
	{
		DACSession   dacsession   =  (DACSession) gdSession.getParameterFromSession("dacsession");	  
	    DACActionEntraID         dacaction          = new DACActionEntraID(dacsession);
	    
	    DACEntraIDHistoryDataHelper dacHistoryDataHelper = dacaction.getEntraIDHistoryDataHelper();
	    
		gdRequest.log.info("...[running]");

		String uniqueid  = gdRequest.getParameter("uniqueid");
		String systemid  = gdRequest.getParameter("systemid");
		String days      = gdRequest.getParameter("ftDays");
	  
		XML xmlHistoryUserMembershipData = dacHistoryDataHelper.getHistoryUserMembershipData(uniqueid, days, systemid);
		
		gdRequest.log.info("getHistoryUserMembershipData...:" + xmlHistoryUserMembershipData);	
		
		gdResponse.appendXML(xmlHistoryUserMembershipData);
		
	}	
	
	
	/**
	 * Tells whether a request value can be pasted into a style file name without stepping into
	 * another directory.
	 */
	private static boolean isPlainName(String name)
	{
		// A null name counts as plain, so only a name holding '/', '\' or ".." is rejected; for
		// example "a/b" and "..x" fail, while "abc" passes.
		return name == null || ( name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.contains("..") );
	}
	
	

}
