/*
 * Renders a gadget response as HTML by choosing an XSL stylesheet, filling placeholder tokens in
 * it, and transforming the response XML with it. send first logs a copy of the response XML with
 * filtered parts removed. It then checks the processid request parameter against the process
 * resource folders and searches the stylesheet locations in a fixed priority order. The chosen
 * stylesheet text and its base path are stored on the GadgetResponse, where replaceTokens and the
 * transform read them back. A missing or unreadable stylesheet, or an invalid processid, ends in
 * 404; XML or servlet failures end in 500.
 */
package de.melvinia.gadget.responsehandler;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetResponsehandler;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;
import de.melvinia.plugin.xml.exception.XMLException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

public class FORMResponsehandler implements GadgetResponsehandler {
		
	/**
	 * Folder under "res" that holds one subfolder per process; both the processid check and the
	 * per-process form paths are built from it.
	 */
	private static String mainfolder = "processes";
		
	public void send(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
				
		//------------- response -------------
		HttpServletResponse rawresponse = gdResponse.getHttpServletResponse();
		//------------------------------------
		
							
		//------------------- XML ----------------------
		XML xmlLog = new XML(getXML(gdResponse).getElement().createCopy());
		
	    if(gdResponse.getXMLLogFilter() != null){
	    	
	    	// Every node matched by the filter XPath loses its child elements and gets a FILTERED
	    	// note instead, so the log shows where data was hidden.
	    	List<XML> list = xmlLog.findNodesByXPath(gdResponse.getXMLLogFilter());
	    	
	    	for(XML xml: list){
		    	Iterator<Element> childelements = xml.getChildren();
		 		while(childelements.hasNext()){
		 			Element element = childelements.next();
		 			element.detach();
		 		}
		 		xml.appendNode("FILTERED", "Warning!! Logging of this data was prevented by filter: "+gdResponse.getXMLLogFilter()+"");
	    	}
	    	
	    }
	    
	    gdRequest.log.debug("...rendering the following xml: "+Gadget.newline+xmlLog.toFormatedString());
		
		String processid = gdRequest.getParameter("processid");
		gdRequest.log.debug("...processid: "+processid);
		
		
		//------------------ XSL specified by Gadget ------------------
			
			try{
				
				
				//----------------------------------------------
				// first position: involve resources (styles)
				//----------------------------------------------
				
				Boolean setstylefile = false;
				// Any failure reading this config parameter is swallowed and leaves null, which
				// means no alternative content location is used.
				String alternativecontentpath = null;
				try{
					alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
				}catch(Exception e){}
				
				// Canonical path checks reject a processid that escapes the processes folder or
				// resolves to the folder itself; for example "../../conf" resolves outside the
				// base and fails. Throwing IOException routes to the 404 handler below.
				if(processid != null && !processid.equalsIgnoreCase("")){
					boolean validprocessid = isInsideFolder(new File(Gadget.gdConfig.getResourcepath(), "res")+"/"+mainfolder+"/", processid);
					if(validprocessid && alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")){
						// Checked both without and with a separator, because the alternative path
						// is only normalised to end in a separator further down; all checks must
						// pass.
						validprocessid = isInsideFolder(alternativecontentpath +"res/"+mainfolder+"/", processid)
								&& isInsideFolder(alternativecontentpath + File.separator +"res/"+mainfolder+"/", processid);
					}
					if(!validprocessid){
						gdRequest.log.error(" FORMRESPONSEHANDLER ...[ERROR] invalid processid: "+processid);
						throw new IOException();
					}
				}
				
				
				//----------------------------------------------
				// stylefile outside of the Gadget (stylestring)
				//----------------------------------------------
				if(gdResponse.getStylestring() != null && !gdResponse.getStylestring().equalsIgnoreCase("")){			
					// The response already carries stylesheet text, so only the base path for the
					// transform is set: the process forms folder when a processid is given,
					// otherwise the generic form folder.
					gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE with previously defined stylesheet.");
					setstylefile = true;
					
					if(alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")){
						String stylepath = "";
						if(processid != null && !processid.equalsIgnoreCase("")){
							stylepath = alternativecontentpath +"res/"+mainfolder+"/"+processid+"/forms/";
						}
						else{
							stylepath = alternativecontentpath +"res/form/";
						}
						gdResponse.setStylepath(stylepath);
					}
					else{
						String stylepath = "";
						if(processid != null && !processid.equalsIgnoreCase("")){
							stylepath = new File(Gadget.gdConfig.getResourcepath(), "res")+"/"+mainfolder+"/"+processid+"/forms/";
						}
						else{
							stylepath = new File(Gadget.gdConfig.getResourcepath(), "res")+"/form/";
						}
						gdResponse.setStylepath(stylepath);
					}
				}
				
				
				//-----------------------------------------
				// stylefile on server (style, paths)
				//-----------------------------------------

				
				// use alternative content
				if(!setstylefile && alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")){
					
					// Ensures the concatenation below produces "<alt>/res/..." rather than gluing
					// "res" onto the last folder name.
					if(!alternativecontentpath.endsWith(File.separator)){
						alternativecontentpath += File.separator;
					}
					
					String stylepath = "";
					if(processid != null && !processid.equalsIgnoreCase("")){
						stylepath = alternativecontentpath +"res/"+mainfolder+"/"+processid+"/forms/";	
					}
					else{
						stylepath = alternativecontentpath +"res/form/";	
					}
					// Form lookup only tries "<style>.xsl" directly in the folder; integration and
					// display mode play no part here.
					String xslfile = getFormXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
					
					if(xslfile != null){
						gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE with ALTERNATIVE stylefile: "+xslfile);
						setstylefile = true;
						
						String renderxsl = getXSL(xslfile);
						gdResponse.setStylestring(renderxsl);
						gdResponse.setStylepath(stylepath);
					}
				}
				
				//use Gadget content
				if(!setstylefile){
					
					String stylepath = "";
					if(processid != null && !processid.equalsIgnoreCase("")){
						stylepath = new File(Gadget.gdConfig.getResourcepath(), "res")+"/"+mainfolder+"/"+processid+"/forms/";	
					}
					else{
						stylepath = new File(Gadget.gdConfig.getResourcepath(), "res")+"/form/";	
					}
					String xslfile = getFormXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
						
					if(xslfile != null){
						gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE with stylefile: "+xslfile);
						setstylefile = true;
						
						String renderxsl = getXSL(xslfile);
						gdResponse.setStylestring(renderxsl);
						gdResponse.setStylepath(stylepath);
					}
				}
					
							
				//---------------------------------------------------------
				// fallback  to the default XSL specified by Gadget
				//---------------------------------------------------------
				// stylestring in Gadget, stylepath will be used
				if(!setstylefile && gdResponse.getStylestring() != null && !gdResponse.getStylestring().equalsIgnoreCase("")){			
					gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE with previously defined stylesheet.");
					setstylefile = true;
					
					
					if(alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")){
						
						String stylepath = alternativecontentpath +"xsl/"+gdSession.getDevice()+"/";
						gdResponse.setStylepath(stylepath);
					}
					else{
						
						String stylepath = new File(Gadget.gdConfig.getResourcepath(), "xsl")+"/"+gdSession.getDevice()+"/";
						gdResponse.setStylepath(stylepath);
					}
				}
				
				// defined path has priority of the path in Gadget
				if(!setstylefile && alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")){
					
					if(!alternativecontentpath.endsWith(File.separator)){
						alternativecontentpath += File.separator;
					}
					
					String stylepath = alternativecontentpath +"xsl/"+gdSession.getDevice()+"/";
					
					String xslfile = getXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
					
					if(xslfile != null){
						gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE with ALTERNATIVE stylefile: "+xslfile);
						setstylefile = true;
						
						String renderxsl = getXSL(xslfile);
						gdResponse.setStylestring(renderxsl);
						gdResponse.setStylepath(stylepath);
					}
				}
				
				// fallback 
				//use Gadget content
				if(!setstylefile){
					
					String stylepath = new File(Gadget.gdConfig.getResourcepath(), "xsl")+"/"+gdSession.getDevice()+"/";
					
					String xslfile = getXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
					
					if(xslfile != null){
						gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE with stylefile: "+xslfile);
						setstylefile = true;
						
						String renderxsl = getXSL(xslfile);
						gdResponse.setStylestring(renderxsl);
						gdResponse.setStylepath(stylepath);
					}
				}
				
				// No location yielded a stylesheet; the IOException produces a 404.
				if(!setstylefile){
					gdRequest.log.error(" FORMRESPONSEHANDLER ...[ERROR] stylefile does not exist.");
					throw new IOException();
				}
				
				
				//--------------------------------------
				// transformation of the resulting xsl
				//--------------------------------------
				replaceTokens(gdRequest, gdSession,gdResponse);			
				
				// getXML appends the status element before the transform, so stylesheets can read
				// the success or error type and the code.
				String sResponse = getXML(gdResponse).transform(gdResponse.getStylestring(), gdResponse.getStylepath());
				
				
				
				sendText(sResponse,rawresponse);
				
				
			}catch (XMLException | ServletException e) {
				try {
					rawresponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					gdResponse.setError(String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
				} catch (IOException e1) {
					gdRequest.log.error("...[ERROR]: ", e1);
				}
			}catch (IOException e) {
				// stylefile does not exist or could not be read
				try {
					rawresponse.sendError(HttpServletResponse.SC_NOT_FOUND);
					gdResponse.setError(String.valueOf(HttpServletResponse.SC_NOT_FOUND));
				} catch (IOException e1) {
					gdRequest.log.error("...[ERROR]: ", e1);
				}
			}
		 
	}
		
	/**
	 * Returns the full file path if "<path><style>.xsl" exists, otherwise null after a debug log;
	 * integrationmode and displaymode are accepted but unused.
	 */
	private String getFormXSLFile(GadgetRequest gdRequest, String path, String integrationmode, String displaymode, String style){
		
		
		//default
		String xslfile = path+style+".xsl";
		
		if(new File(xslfile).exists()){
			return xslfile;
		}
		else{
			gdRequest.log.debug(" FORMRESPONSEHANDLER ...transformation file '"+xslfile+"' not found.");
		}
		
		return null;
		
	}
	
	/**
	 * Tries four names in order. For path "/r/xsl/web/", integrationmode "int", displaymode
	 * "print" and style "list", these are int/print/list.xsl, int_list_print.xsl,
	 * int/default/list.xsl and int_list_default.xsl, and the first one that exists wins.
	 */
	private String getXSLFile(GadgetRequest gdRequest, String path, String integrationmode, String displaymode, String style){
		
		//int / def / RESPONSE_STYLE_NAME
		String xslfile = path+integrationmode+"/"+displaymode+"/"+style+".xsl";
		if(new File(xslfile).exists()){
			return xslfile;
		}
		
		//int_RESPONSE_TYPE_def
		xslfile = path+integrationmode+"_"+style+"_"+displaymode+".xsl";
		if(new File(xslfile).exists()){
			return xslfile;
		}
		
		// When the mode already is "default" (any case), the default retries would repeat the
		// first two names, so the search stops here.
		if(displaymode.equalsIgnoreCase("default")){
			gdRequest.log.debug("...transformation file: "+xslfile+" not found.");
			return null;
		}
		else{
			gdRequest.log.debug("...transformation file for mode '"+displaymode+"' not found, switching to default.");
		}
		
		//int / def / RESPONSE_STYLE_NAME
		xslfile = path+integrationmode+"/default/"+style+".xsl";
		if(new File(xslfile).exists()){
			return xslfile;
		}
		
		//int_RESPONSE_TYPE_def
		xslfile = path+integrationmode+"_"+style+"_default.xsl";
		if(new File(xslfile).exists()){
			return xslfile;
		}
				
		
		
		return null;
		
	}
		
	/**
	 * Builds a status element with type success or error, an optional code, and an optional
	 * element named by the status value name. It is appended to the XML returned by
	 * gdResponse.getXML(), and that XML is returned.
	 */
	public XML getXML(GadgetResponse gdResponse) {
		
		XML xmlStatus = new XML("status");
		if(gdResponse.isSuccess()){
			xmlStatus.appendNode("type", "success");
		}
		else{
			xmlStatus.appendNode("type", "error");
		}
		if(gdResponse.getStatuscode() != null){
			xmlStatus.appendNode("code",gdResponse.getStatuscode());
		}
		if(gdResponse.getStatusvaluename() != null){
			xmlStatus.appendNode(gdResponse.getStatusvaluename(),gdResponse.getStatusvalue());
		}
		
		XML xmlResponse = gdResponse.getXML();
		xmlResponse.appendXML(xmlStatus);
		
		return xmlResponse;
		
	}

	/**
	 * Canonicalising resolves ".." and symbolic links before comparing. Path.startsWith compares
	 * whole name elements, so "/a/processes2" is not inside "/a/processes". Resolving to the base
	 * itself (for example name ".") is rejected. Canonicalisation errors surface as IOException.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException{
		File base = new File(folder).getCanonicalFile();
		File target = new File(folder + name).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	/**
	 * Reads the whole file into a buffer sized by the file length and decodes it with the platform
	 * default charset, since no charset is passed to the String constructor.
	 */
	private static String getXSL(String file) throws IOException{
		File ffile = new File(file);
	    byte[] buffer = new byte[(int) ffile.length()];
	    BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(file));
	    f.read(buffer);
	    if(f != null){
			f.close();
	    }
	    return new String(buffer);
		
	}
	
	
	/**
	 * Placeholders are XML comments, so any not replaced stay inert comments in the stylesheet.
	 * Session language and contentid must be non-null, because String.replace rejects a null
	 * replacement; container id and status code are skipped when null.
	 */
	private static void replaceTokens(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse){
		
		String renderxsl = gdResponse.getStylestring();
		
		renderxsl = renderxsl.replace("<!--GADGET:ENCODING-->", Gadget.encoding);
		renderxsl = renderxsl.replace("<!--GADGET:PATH-->", Gadget.PATH);
		renderxsl = renderxsl.replace("<!--GADGET:LANGUAGE-->", gdSession.getLanguage());
		renderxsl = renderxsl.replace("<!--GADGET:FORMRESOURCEPATH-->", "../../../form");
		renderxsl = renderxsl.replace("<!--GADGET:CONTENTID-->", gdSession.getContentid());
		if(gdSession.getContainerid() != null){
			renderxsl = renderxsl.replace("<!--GADGET:CONTAINERID-->", gdSession.getContainerid());
		}
		if(gdResponse.getStatuscode()!=null){
			renderxsl = renderxsl.replace("<!--GADGET:STATUSCODE-->", gdResponse.getStatuscode());
		}
		
		
		//statuscode, in case of an error occured
		if(gdResponse.isError() && gdResponse.getStatuscode() != null){
			renderxsl = renderxsl.replace("<!--GADGET:VALUE-OF:STATUSCODE-->", "<xsl:value-of select='$statuscode_"+gdResponse.getStatuscode()+"'/>"); 
		}
		else{
			renderxsl = renderxsl.replace("<!--GADGET:VALUE-OF:STATUSCODE-->", "");
		}
		
		
		// Username
		String username = (String)gdSession.getParameterFromSession("username");
		if(username!= null){
			renderxsl = renderxsl.replace("<!--GADGET:USERNAME-->", username);
			try {
				// The username is encrypted with the configured "decryptionhash" parameter; if
				// that fails, the stack trace is printed and the encrypted marker stays in place.
				renderxsl = renderxsl.replace("<!--GADGET:USERNAME-ENCRYPTED-->", Encryption.encrypt(username, Gadget.gdConfig.getParameter("decryptionhash")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//Password
		String password_encrypted = (String)gdSession.getParameterFromSession("password_encrypted");
		if(password_encrypted != null){
			try {
				renderxsl = renderxsl.replace("<!--GADGET:PASSWORD-ENCRYPTED-->", password_encrypted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		gdResponse.setStylestring(renderxsl);
		
	}
	

	/**
	 * Sends the transformed output uncached as UTF-8 HTML. The charset is set before getWriter is
	 * called so the writer uses it, and closing the writer ends the response body.
	 */
	protected void sendText(String outstring, HttpServletResponse rawresponse) throws ServletException, IOException {

		rawresponse.setHeader("Cache-Control", "no-cache");
		rawresponse.setHeader("Expires", "0");
		rawresponse.setContentType("text/html; charset=UTF-8");
		rawresponse.setCharacterEncoding("UTF-8");
				
		PrintWriter out = rawresponse.getWriter();
		out.print(outstring);
		
		out.close();
	}
	
}
