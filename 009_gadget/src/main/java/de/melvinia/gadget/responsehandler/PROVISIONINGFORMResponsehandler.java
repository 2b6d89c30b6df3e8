/*
 * Renders a form response by building the response XML with a status element appended, choosing an
 * XSL stylesheet from a fixed search order of folders, filling placeholder tokens in that
 * stylesheet, transforming the XML and writing the result as UTF-8 HTML. send drives the whole
 * flow: getFormXSLFile and getXSLFile only test whether candidate files exist, getXSL loads the
 * chosen file, and replaceTokens rewrites the loaded text. The style string and style path held on
 * the GadgetResponse are the state these steps share. Rejected path parameters and a missing
 * stylesheet end in a 404, XML or servlet errors in a 500.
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

public class PROVISIONINGFORMResponsehandler implements GadgetResponsehandler {
	
	/**
	 * Subfolder under "res/" that holds the provisioning form stylesheets, e.g.
	 * res/provisioningrequests/<folder>/forms/<objectlabel>-<action>/.
	 */
	private static String mainfolder = "provisioningrequests";
	
	public void send(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse){
		
		HttpServletResponse rawresponse = gdResponse.getHttpServletResponse();
		
		/** Wenn ein Log-Filter gesetzt ist, wird ein Clone des ResponseXML angelegt, 
		*   welches für das Logging verwendet wird. */
		
		XML xmlLog = new XML(getXML(gdResponse).getElement().createCopy());
		
		// The filter only touches the deep copy made above, so the XML that is rendered keeps all
		// its data; only the debug log is masked.
		if (gdResponse.getXMLLogFilter() != null){
			List<XML> list = xmlLog.findNodesByXPath(gdResponse.getXMLLogFilter());
			// Each node matched by the filter XPath loses all its child elements and gets a single
			// FILTERED child carrying a warning, so the log shows where data was hidden.
			for (XML xml : list){
				Iterator<Element> childelements = xml.getChildren();
				while (childelements.hasNext()){
					Element element = childelements.next();
					element.detach();
				}
				xml.appendNode("FILTERED", "Warning!! Logging of this data was prevented by filter: "+gdResponse.getXMLLogFilter());
			}
		}
		
		gdRequest.log.debug("...rendering the following xml: "+Gadget.newline+xmlLog.toFormatedString());
		
		// These three request values become folder names in the stylesheet path, e.g. "dsl",
		// "user" and "create" give .../res/provisioningrequests/dsl/forms/user-create/.
		String provisioningresourcefolder = gdRequest.getParameter("provisioningresourcefolder");
		gdRequest.log.debug("...provisioningresourcefolder: "+provisioningresourcefolder);
		
		String objectlabel = gdRequest.getParameter("objectlabel");
		gdRequest.log.debug("...objectlabel: "+objectlabel);
		String action = gdRequest.getParameter("action");
		gdRequest.log.debug("...action: "+action);
		
		// The trailing separator is added so that "res/..." and "xsl/..." can be appended
		// directly, e.g. "/srv/gadget" becomes "/srv/gadget/" on a system whose separator is "/".
		String resourcepath = Gadget.gdConfig.getResourcepath();
		if (!resourcepath.endsWith(File.separator))
			resourcepath = resourcepath+File.separator;
		
		try {
			
			// A ".." segment in any value would let the built path climb out of the resource
			// folders; the IOException raised here is caught below and answered with 404.
			if (hasParentSegment(provisioningresourcefolder) || hasParentSegment(objectlabel) || hasParentSegment(action)) {
				gdRequest.log.error(" FORMRESPONSEHANDLER ...[ERROR] invalid path parameter.");
				throw new IOException();
			}
			
			// Each lookup stage below runs only while this is false, and the first stage that sets
			// it fixes the stylesheet, so the order of the stages is the search priority.
			Boolean setstylefile = false;
			String alternativecontentpath = null;
			
			/**
			 * Nachschauen, ob ein alternativer XSL-Pfad gesetzt wurde
			 */
			
			try {
				// Any failure to read the parameter is ignored and leaves it null, which sends
				// every lookup to the regular resource path.
				alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
			} catch (Exception e){
				
			}
			
			/**
			 * Wenn das Response einen Stylestring enthaelt, dann...
			 */
			
			if (gdResponse.getStylestring()!= null && !gdResponse.getStylestring().equalsIgnoreCase("")) {
				
				/* ... Denn gesetzten Stylepath uebernehmen */
				gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE"+" with previously defined stylesheet.");
				// A style string set earlier by other code is kept as it is; only the base path is
				// set here, so relative imports inside it resolve against the form folder.
				setstylefile = true;
				
				if (alternativecontentpath == null || alternativecontentpath.equalsIgnoreCase("")) {
				
					String stylepath="";
					
					if (provisioningresourcefolder != null && !provisioningresourcefolder.equalsIgnoreCase("")){
						stylepath = resourcepath+"res/"+mainfolder+"/"+provisioningresourcefolder+"/forms/"+objectlabel+"-"+action+"/";
					} else {
						stylepath = resourcepath+"res/form/";
					}
					gdResponse.setStylepath(stylepath);
					
				} else {
					
					String stylepath="";
					
					if (provisioningresourcefolder != null && !provisioningresourcefolder.equalsIgnoreCase("")){
						stylepath = alternativecontentpath+"res/"+mainfolder+"/"+provisioningresourcefolder+"/forms/"+objectlabel+"-"+action+"/";
					} else {
						stylepath = alternativecontentpath+"res/form/";
					}
					gdResponse.setStylepath(stylepath);
				}
			}
			
			// Anmerkung: es ist hier wichtig, dass der alternative Contentpath
			// vor dem regulaeren Contentpath abgefragt wird, da andernfalls
			// der regulaere Content immer gewinnt und der alternative
			// Content nutzlos waere.
			
			if (!setstylefile && (alternativecontentpath != null) && (!alternativecontentpath.equalsIgnoreCase(""))) {

				// Only the alternative path is normalized here, because the regular resourcepath
				// already got its trailing separator above.
				if (!alternativecontentpath.endsWith(File.separator))
					alternativecontentpath = alternativecontentpath+File.separator;
				
				String stylepath="";
					
				if (provisioningresourcefolder != null && !provisioningresourcefolder.equalsIgnoreCase("")){
					stylepath = alternativecontentpath+"res/"+mainfolder+"/"+provisioningresourcefolder+"/forms/"+objectlabel+"-"+action+"/";
				} else {
					stylepath = alternativecontentpath+"res/form/";
				}
				
				// es gibt einen alternativen contentpath, also stylesheet in diesem Bereich suchen:
				String xslfile = getFormXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
				if (xslfile != null) {
					// im alternativen contentbereich gefunden
					gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE"+" with ALTERNATIVE stylefile: "+xslfile);
					setstylefile = true;
					// The file text becomes the response's style string, and the style path is set
					// to the folder it came from so relative xsl:include and xsl:import resolve
					// there.
					String renderxsl = getXSL(xslfile);
					gdResponse.setStylestring(renderxsl);
					
					gdResponse.setStylepath(stylepath);
					
				}
			}
			
			if (!setstylefile) {

				String stylepath="";
				
				if (provisioningresourcefolder != null && !provisioningresourcefolder.equalsIgnoreCase("")){
					stylepath = resourcepath+"res/"+mainfolder+"/"+provisioningresourcefolder+"/forms/"+objectlabel+"-"+action+"/";
				} else {
					stylepath = resourcepath+"res/form/";
				}
				
				String xslfile = getFormXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
				if (xslfile != null) {
					gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE"+" with stylefile: "+xslfile);
					setstylefile = true;
					String renderxsl = getXSL(xslfile);
					gdResponse.setStylestring(renderxsl);
					
					gdResponse.setStylepath(stylepath);
				}
			}
			if (!setstylefile) { 
				if (gdResponse.getStylestring() != null && !gdResponse.getStylestring().equalsIgnoreCase("")) {
					// vorhandenen Stylestring mit dem Geraete-Stylepath verwenden
					gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE"+" with previously defined stylesheet.");
					setstylefile = true;
					
					if (alternativecontentpath == null || alternativecontentpath.equalsIgnoreCase("")) {
						String stylepath=resourcepath+"xsl/"+gdSession.getDevice()+"/";
						gdResponse.setStylepath(stylepath);
					} else {
						String stylepath=alternativecontentpath+"xsl/"+gdSession.getDevice()+"/";
						gdResponse.setStylepath(stylepath);
					}
				}
			}
			
			// When no form stylesheet exists, the device-specific xsl/<device>/ folder is
			// searched, again alternative before regular, using the nested and flat mode lookup of
			// getXSLFile.
			if (!setstylefile && (alternativecontentpath != null) && (!alternativecontentpath.equalsIgnoreCase(""))) {

				if (!alternativecontentpath.endsWith(File.separator))
					alternativecontentpath = alternativecontentpath+File.separator;
				
				String stylepath=alternativecontentpath+"xsl/"+gdSession.getDevice()+"/";
				
				// es gibt einen alternativen contentpath, also stylesheet in diesem Bereich suchen:
				String xslfile = getXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
				if (xslfile != null) {
					// im alternativen contentbereich gefunden
					gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE"+" with ALTERNATIVE stylefile: "+xslfile);
					setstylefile = true;
					String renderxsl = getXSL(xslfile);
					gdResponse.setStylestring(renderxsl);
					gdResponse.setStylepath(stylepath);
				}
			}
			
			if (!setstylefile) {
				// im standard-contentpfad probieren
				
				String stylepath=resourcepath+"xsl/"+gdSession.getDevice()+"/";
				
				String xslfile = getXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle());
				if (xslfile != null) {
					gdRequest.log.debug(" FORMRESPONSEHANDLER --> rendering RESPONSE"+" with stylefile: "+xslfile);
					setstylefile = true;
					String renderxsl = getXSL(xslfile);
					gdResponse.setStylestring(renderxsl);
					gdResponse.setStylepath(stylepath);
				}
			}
			// Nothing was found in any of the searched folders; the IOException is answered with
			// 404 below.
			if (!setstylefile) { 
				// kein validen stylesheet gefunden ...
				gdRequest.log.error(" FORMRESPONSEHANDLER ...[ERROR] stylefile does not exist.");
				throw new IOException();
			}
			
			/**
			 * Tokens in XSL-Dokument ersetzen
			 */
			
			replaceTokens(gdRequest, gdSession, gdResponse);
			
			/**
			 * XML-Response gemaes Stylesheet transformieren
			 */
			
			String sResponse = getXML(gdResponse).transform(gdResponse.getStylestring(),gdResponse.getStylepath());

			sendText(sResponse, rawresponse);
		
		} catch (XMLException | ServletException se) {
			
			// sendError can itself throw IOException, for example when the response has already
			// been committed; that case is only logged and the error code is not recorded.
			try {
				rawresponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				gdResponse.setError(String.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
			} catch (IOException e1) {
				gdRequest.log.error("...[ERROR]: ", e1);
			}
			
		} catch (IOException ioe) {
			// Datei nicht gefunden --> statuscode 404
			try {
				rawresponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				gdResponse.setError(String.valueOf(HttpServletResponse.SC_NOT_FOUND));
			} catch (IOException e1) {
				gdRequest.log.error("...[ERROR]: ", e1);
			}
		}
	}
	
	private String getFormXSLFile(GadgetRequest gdRequest, String path, String integrationmode, String displaymode, String style) {
		
		// With path ".../forms/user-create/" and style "edit" this checks
		// ".../forms/user-create/edit.xsl" and returns it, or returns null after a debug log.
		String xslfile = path + style + ".xsl";
		if (new File(xslfile).exists())
		{
			return xslfile;
		} else {
			gdRequest.log.debug(" FORMRESPONSEHANDLER ...transformation file '"+xslfile+"' not found.");
			return null;
		}
			
	}
	
	/**
	 * Tries up to four files in order; with integrationmode "portal", displaymode "mobile" and
	 * style "list": portal/mobile/list.xsl, portal_list_mobile.xsl, portal/default/list.xsl,
	 * portal_list_default.xsl. When displaymode already equals "default", ignoring case, only the
	 * first two are tried.
	 */
	private String getXSLFile(GadgetRequest gdRequest, String path, String integrationmode, String displaymode, String style){

		// Stylesheet als 'Verschachteltes' XSL in der integrationmode/displaymode/style.xsl suchen
		String xslfile = path + integrationmode + "/" + displaymode + "/" + style + ".xsl";
		if (new File(xslfile).exists())
		{
			return xslfile;
		}
		else
		{
			// Stylesheet als 'Flachstruktur' der Displaymode suchen: integrationmode_style_displaymode.xsl
			xslfile = path + integrationmode + "_" + style + "_" + displaymode + ".xsl";
			if (new File(xslfile).exists())
			{
				return xslfile;
			}
			else
			{
				// Stylesheet fuer den Displaymode wurde nicht gefunden
				if (displaymode.equalsIgnoreCase("default")) {
					// default ist der DisplayMode! -> kein valides Stylesheet vorhanden
					gdRequest.log.debug("...transformation file: "+xslfile+" not found.");
					return null;
				} else {
					gdRequest.log.debug("...transformation file for mode '"+displaymode+"' not found, switching to default.");
					// als Struktur-Default-Dokument probieren
					xslfile = path + integrationmode + "/default/" + style + ".xsl";
					if (new File(xslfile).exists())
					{
						return xslfile;
					} else {
						// als Flat-Default-Dokument probieren
						xslfile = path + integrationmode + "_" + style + "_default.xsl";
						if (new File(xslfile).exists())
						{
							return xslfile;
						} else {
							return null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each call appends a new status element to the XML the response holds and returns that same
	 * XML. The element gets type success or error, an optional code, and an optional extra child
	 * named by the status value name.
	 */
	public XML getXML(GadgetResponse gdResponse) {
		
		/*<status>
			<type>success</type>
			<code>1041007</code>
		</status>*/
		
		XML xmlStatus = new XML("status");
		
		if (gdResponse.isSuccess()) xmlStatus.appendNode("type", "success");
		else xmlStatus.appendNode("type", "error");
		
		if (gdResponse.getStatuscode() != null) xmlStatus.appendNode("code",gdResponse.getStatuscode());
		
		if (gdResponse.getStatusvaluename() != null) xmlStatus.appendNode(gdResponse.getStatusvaluename(),gdResponse.getStatusvalue());
		
		XML xmlResponse = gdResponse.getXML();
		xmlResponse.appendXML(xmlStatus);
		
		return xmlResponse;
	}
	
	/**
	 * Splits on both "/" and "\" and matches whole segments only: "a/../b" and "a\..\b" give true,
	 * "..x" or "a..b" give false, and null gives false.
	 */
	private static boolean hasParentSegment(String value) {
		if (value == null) return false;
		for (String segment : value.split("[/\\\\]")) {
			if (segment.equals("..")) return true;
		}
		return false;
	}
	
	private static String getXSL(String file) throws IOException {
		File ffile = new File(file);
		// The buffer is sized from the file length and filled by a single read, and the bytes are
		// decoded with the platform default charset.
		byte buffer[] = new byte[(int)ffile.length()];
        BufferedInputStream f = null;
        f = new BufferedInputStream(new FileInputStream(file));
        f.read(buffer);
		if(f!=null) f.close();
		return new String(buffer);
	}
	
	/**
	 * Each placeholder is an XML comment in the stylesheet text, and String.replace swaps every
	 * literal occurrence. Placeholders whose session or response value is null are left in place,
	 * except VALUE-OF:STATUSCODE, which is always replaced.
	 */
	private static void replaceTokens(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		String renderxsl = gdResponse.getStylestring();
		
		renderxsl = renderxsl.replace("<!--GADGET:ENCODING-->", Gadget.encoding);
		renderxsl = renderxsl.replace("<!--GADGET:PATH-->", Gadget.PATH);
		renderxsl = renderxsl.replace("<!--GADGET:LANGUAGE-->", gdSession.getLanguage());
		// A fixed relative path is inserted regardless of which folder the stylesheet came from.
		renderxsl = renderxsl.replace("<!--GADGET:FORMRESOURCEPATH-->", "../../../../form");
		renderxsl = renderxsl.replace("<!--GADGET:CONTENTID-->", gdSession.getContentid());
		if (gdSession.getContainerid() != null) renderxsl = renderxsl.replace("<!--GADGET:CONTAINERID-->", gdSession.getContainerid());
		
		if (gdResponse.getStatuscode() != null) renderxsl = renderxsl.replace("<!--GADGET:STATUSCODE-->", gdResponse.getStatuscode());
		
		/** Wenn Fehler-Response --> auf die zum Statuscode passende Variable $statuscode_<code>
		 * im Stylesheet verweisen.
		 */
		
		String value = "";
		
		// On an error with status code 1041007 this yields <xsl:value-of
		// select='$statuscode_1041007'/>, which refers to a variable the stylesheet must define;
		// otherwise the placeholder is replaced by an empty string.
		if (gdResponse.isError() && (gdResponse.getStatuscode() != null)){
		    value = "<xsl:value-of select='$statuscode_"+gdResponse.getStatuscode()+"'/>";
		}
		
		renderxsl = renderxsl.replace("<!--GADGET:VALUE-OF:STATUSCODE-->", value);
		
		String username = (String) gdSession.getParameterFromSession("username");
		if (username != null) {
			renderxsl = renderxsl.replace("<!--GADGET:USERNAME-->", username);
			try {
				// The encryption key is read from the "decryptionhash" configuration parameter; if
				// reading or encrypting fails, the stack trace is printed and the encrypted token
				// stays unreplaced.
				renderxsl = renderxsl.replace("<!--GADGET:USERNAME-ENCRYPTED-->", Encryption.encrypt(username, Gadget.gdConfig.getParameter("decryptionhash")));
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		String password_encrypted = (String) gdSession.getParameterFromSession("password_encrypted");
		if (password_encrypted != null) {
			try {
				renderxsl = renderxsl.replace("<!--GADGET:PASSWORD-ENCRYPTED-->", password_encrypted);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		// The rewritten text replaces the style string, which the transform in send then reads.
		gdResponse.setStylestring(renderxsl);
		
	}
	
	/**
	 * The no-cache headers keep the rendered form from being reused from a cache.
	 */
	protected void sendText(String outstring, HttpServletResponse rawresponse) throws ServletException, IOException {

		rawresponse.setHeader("Cache-Control", "no-cache");
		rawresponse.setHeader("Expires", "0");
				
	 	// Content type and encoding are set before getWriter, because the servlet API applies the
	 	// charset only to writers obtained after it is set.
	 	rawresponse.setContentType("text/html; charset=UTF-8");
		rawresponse.setCharacterEncoding("UTF-8");
	    PrintWriter out = rawresponse.getWriter();
	    out.print(outstring);
	    out.close();
	}
	
}
