/*
 * Renders a gadget response as an HTML page by transforming the response XML with an XSL
 * stylesheet. The send method first logs a copy of the response XML, with nodes matched by the log
 * filter emptied. It then chooses a stylesheet: a preset one, the page's own, or a file under
 * xsl/DEVICE/ of the alternative content path, then of the resource path. The stylesheet text has
 * its portal content container tokens and GADGET tokens replaced, transforms the response XML, and
 * the result is written to the client. A missing stylesheet answers 404, XML or servlet failures
 * 500.
 */
package de.melvinia.gadget.responsehandler;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetResponsehandler;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Portal;
import de.melvinia.gadget.PortalContentcontainer;
import de.melvinia.gadget.PortalPage;
import de.melvinia.gadget.ProxyDataHandler;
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

/**
 * ###STANDARD XSLT HANDLING###<br>
 * <br>
 * - renders the response XML with the stylesheet of the page or an xsl file found
 *   below xsl/DEVICE/ in the alternative content path or the resource path<br>
 */
public class PORTALResponsehandler implements GadgetResponsehandler {
	
	public void send(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		HttpServletResponse rawresponse = gdResponse.getHttpServletResponse();
		// getXML appends a status element to the response XML itself; the log works on a copy, so
		// the filtering below never alters what is rendered.
		XML xmlLog = new XML(getXML(gdResponse).getElement().createCopy());
		
		//filter XML log for security issues like passwords etc. 
		if (gdResponse.getXMLLogFilter() != null) {
			// Each node matched by the filter XPath keeps its own name but loses all children and
			// gets a FILTERED note instead, so only the warning text is logged in its place.
			List<XML> list = xmlLog.findNodesByXPath(gdResponse.getXMLLogFilter());
			for (XML xml : list) {
				Iterator<Element> childelements = xml.getChildren();
				while (childelements.hasNext()) {
					Element element = childelements.next();
					element.detach();
				}
				xml.appendNode("FILTERED","Warning!! Logging of this data was prevented by filter: " + gdResponse.getXMLLogFilter());
			} 
		}
		gdRequest.log.debug("...rendering the following xml: " + Gadget.newline + xmlLog.toFormatedString());
		try {
			// Becomes true once a stylesheet source is chosen; the file lookups below run only
			// while it is still false, which sets their priority.
			Boolean setstylefile = false;
			String alternativecontentpath = null;
			try {
				// A trailing separator is added so 'xsl/' can be appended directly; an exception
				// while reading the parameter leaves it null, which skips the alternative lookup.
				alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
				if (alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("") && !alternativecontentpath.endsWith(File.separator)) {
					alternativecontentpath = alternativecontentpath + File.separator;
				}
			} catch (Exception e) {
			  // can be safely ignored!
			}

			// A preset stylestring only blocks the file lookups; a page render stylesheet found
			// below still replaces it.
			if (gdResponse.getStylestring() != null && !gdResponse.getStylestring().equalsIgnoreCase("")) {
				gdRequest.log.debug(" --> rendering RESPONSE with previously defined stylesheet.");
				setstylefile = true;
			}
			
			// The page is looked up by request path; when found, its request filename and id are
			// stored in the session as the current page.
			PortalPage portalpage = ProxyDataHandler.getPortalPageByRequestfilename(gdRequest.getPath());
			if (portalpage != null) {
			  gdSession.saveParameterInSession("currentportalpage",portalpage.getRequestfilename());
			  gdSession.saveParameterInSession("currentportalpageid",portalpage.getPageid());
			}
			
			//use the render stylesheet of the page
			if (portalpage != null && portalpage.getRenderstylesheet() != null && !portalpage.getRenderstylesheet().equalsIgnoreCase("")) {
				gdRequest.log.debug(" --> rendering RESPONSE with stylefile of the page");
				setstylefile = true;
				// The style path is still set to xsl/DEVICE/, under the alternative content path
				// when one is configured, else under the resource path.
				gdResponse.setStylestring(portalpage.getRenderstylesheet());
				if (alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")) {
					gdResponse.setStylepath(alternativecontentpath  + "xsl/" + gdSession.getDevice() + "/");
				}
				else {
					gdResponse.setStylepath(Gadget.gdConfig.getResourcepath() + "xsl/" + gdSession.getDevice() + "/");
				}
			}						
			
			//check alternativecontentpath/xsl/DEVICE/
			if (!setstylefile && alternativecontentpath != null && !alternativecontentpath.equalsIgnoreCase("")) {
				
			  // The device comes from the session, e.g. alternative path /data/ and device mobile
			  // give /data/xsl/mobile/.
			  String stylepath = alternativecontentpath  + "xsl/" + gdSession.getDevice() + "/";
				// isBelow skips the search when the device value would lead out of the xsl folder,
				// e.g. one containing '..', leaving xslfile null.
				String xslfile = isBelow(alternativecontentpath + "xsl/", stylepath) ? getXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle()) : null;
				if (xslfile != null) {
					gdRequest.log.debug(" --> rendering RESPONSE with ALTERNATIVE stylefile: " + xslfile);
					setstylefile = true;
					// The file contents become the stylestring, and the folder becomes the style
					// path given to the transform.
					String renderxsl = getXSL(xslfile);
					gdResponse.setStylestring(renderxsl);
					gdResponse.setStylepath(stylepath);
				}				
				
			}
			
			//check resourcepath/xsl/DEVICE/
			if (!setstylefile) {
			  
			  // Same search under the resource path, reached only when no earlier step chose a
			  // stylesheet.
			  String stylepath = Gadget.gdConfig.getResourcepath() + "xsl/" + gdSession.getDevice() + "/";
			  String xslfile = isBelow(Gadget.gdConfig.getResourcepath() + "xsl/", stylepath) ? getXSLFile(gdRequest, stylepath, gdSession.getIntegrationmode(), gdSession.getDisplaymode(), gdResponse.getStyle()) : null;
				if (xslfile != null) {
					gdRequest.log.debug(" --> rendering RESPONSE with stylefile: " + xslfile);
					setstylefile = true;
					String renderxsl = getXSL(xslfile);
					gdResponse.setStylestring(renderxsl);
					gdResponse.setStylepath(stylepath);
				}
				
			}		
			
			//throw error, since we could not find a stylefile
			if (!setstylefile) {
				gdRequest.log.error("...[ERROR] stylefile does not exist.");
				// This empty IOException is caught below and answered with 404.
				throw new IOException();
			}
			
			// PORTAL - replace content containers in the rendering
			replacePortalTokens(gdRequest, gdSession, gdResponse);

			// PLUGIN TOKENING
			replaceTokens(gdRequest, gdSession, gdResponse);
			
			// Transforms with the stylestring as rewritten by both token steps above, which must
			// run first because they edit the stylestring on the response.
			String sResponse = getXML(gdResponse).transform(gdResponse.getStylestring(), gdResponse.getStylepath());
			// send HTML page to client
			sendText(sResponse,rawresponse);
		} catch (XMLException | ServletException e) {
			try {
				// Transform and output failures answer 500 and record the code on the response; if
				// sending the error fails, it is only logged.
				rawresponse.sendError(500);
				gdResponse.setError(String.valueOf(500));
			} catch (IOException e1) {
			  gdRequest.log.error("...[ERROR]: ",e1);
			}
		} catch (IOException e) {
			try {
				// Reached when no stylesheet was found or an xsl file could not be read; answers
				// 404.
				rawresponse.sendError(404);
				gdResponse.setError(String.valueOf(404));
			} catch (IOException e1) {
			  gdRequest.log.error("...[ERROR]: ",e1);
			}
		}
		
	}
	
	/**
	 * Returns the first existing candidate that lies below path, else null. For integration mode
	 * web, display mode print and style page it tries web/print/page.xsl, web_page_print.xsl,
	 * web/default/page.xsl, then web_page_default.xsl. When the display mode is default, in any
	 * letter case, only the first candidate is tried.
	 */
	private String getXSLFile(GadgetRequest gdRequest, String path, String integrationmode, String displaymode, String style) {
		
		// check <integrationmode>/<displaymode>/<style>.xsl
		String xslfile = path + integrationmode + "/" + displaymode + "/" + style + ".xsl";
		if (isBelow(path, xslfile) && new File(xslfile).exists()) { return xslfile; }
		if (displaymode.equalsIgnoreCase("default")) {
  		gdRequest.log.debug("...transformation file: " + xslfile + " not found."); 
  		return null; 
		}
		else {
  		gdRequest.log.debug("...transformation file: " + xslfile + " for mode '" + displaymode + "' not found, switching to default.");
		}
		
  	// check for displaymode
  	xslfile = path + integrationmode + "_" + style + "_" + displaymode + ".xsl";
  	if (isBelow(path, xslfile) && new File(xslfile).exists()) { return xslfile; }
  	xslfile = path + integrationmode + "/default/" + style + ".xsl";
  	if (isBelow(path, xslfile) && new File(xslfile).exists()) { return xslfile; }
  	gdRequest.log.debug("...transformation file: " + xslfile + " not found.");
  	
  	// check for default
  	xslfile = path + integrationmode + "_" + style + "_default.xsl";
  	if (isBelow(path, xslfile) && new File(xslfile).exists()) { return xslfile; }
  	
  	return null;
	}
	
	/**
	 * checks that file resolves to base or a location below base
	 * 
	 * @param base
	 * @param file
	 */
	private static boolean isBelow(String base, String file) {
		try {
			// Canonical paths resolve '..' and symbolic links, so base/../other does not count as
			// below base.
			String basepath = new File(base).getCanonicalPath();
			String filepath = new File(file).getCanonicalPath();
			// The separator is appended so a sibling such as /x/xsl2 is not taken as below /x/xsl.
			String prefix = basepath.endsWith(File.separator) ? basepath : basepath + File.separator;
			return filepath.equals(basepath) || filepath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as not below.
			return false;
		}
	}
	
	/**
	 * Each call appends a new status element to the response's own XML and returns that same
	 * object; type is success or error, while code and the named value are added only when set.
	 */
	public XML getXML(GadgetResponse gdResponse) {
		
		// *** XML container
		XML xmlStatus = new XML("status");
		if (gdResponse.isSuccess()) {
			xmlStatus.appendNode("type","success");
		}
		else {
			xmlStatus.appendNode("type","error");
		}
		
		if (gdResponse.getStatuscode() != null) {
			xmlStatus.appendNode("code", gdResponse.getStatuscode());	
		}
		
		if (gdResponse.getStatusvaluename() != null) {
			// The value name becomes the element name, e.g. name 'user' and value 'x' give a user
			// element containing x.
			xmlStatus.appendNode(gdResponse.getStatusvaluename(), gdResponse.getStatusvalue());
		}
		

		XML xmlResponse = gdResponse.getXML();
		xmlResponse.appendXML(xmlStatus);
		return xmlResponse;
	}
	
	/**
	 * get xsl content
	 * 
	 * @param file
	 * @throws IOException
	 */
	private static String getXSL(String file) throws IOException {
		File fileObject = new File(file);
		// The buffer is sized from the file length, filled by a single read, and decoded with the
		// platform default charset.
		byte[] buffer  = new byte[(int)fileObject.length()];
		BufferedInputStream stream = null; 				
		stream = new BufferedInputStream(new FileInputStream(file));
		stream.read(buffer); 
		if (stream != null) stream.close();	
		return new String(buffer);
	}	
	
	/** 
	 * replace tokens
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	private static void replaceTokens(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// Tokens are replaced by plain text substitution in the stylestring; the CONTAINERID and
		// STATUSCODE tokens stay in the text when their value is null.
		String renderxsl = gdResponse.getStylestring();
		// *** GADGET BASE INFORMATION
		renderxsl = renderxsl.replace("<!--GADGET:ENCODING-->", Gadget.encoding);
		renderxsl = renderxsl.replace("<!--GADGET:PATH-->", Gadget.PATH);
		renderxsl = renderxsl.replace("<!--GADGET:LANGUAGE-->", gdSession.getLanguage());
		renderxsl = renderxsl.replace("<!--GADGET:CONTENTID-->", gdSession.getContentid());
		if (gdSession.getContainerid() != null) {
			renderxsl = renderxsl.replace("<!--GADGET:CONTAINERID-->", gdSession.getContainerid());
		}
		// *** STATUS CODE
		if (gdResponse.getStatuscode() != null) {
			renderxsl = renderxsl.replace("<!--GADGET:STATUSCODE-->", gdResponse.getStatuscode());
		}
		if (gdResponse.isError() && gdResponse.getStatuscode() != null) {
			// Only for an error with a code, e.g. 404 gives an xsl:value-of of $statuscode_404, so
			// the stylesheet must declare that variable for each such code; otherwise the token is
			// removed.
			renderxsl = renderxsl.replace("<!--GADGET:VALUE-OF:STATUSCODE-->", "<xsl:value-of select='$statuscode_" + gdResponse.getStatuscode() + "'/>");
		}
		else {
			renderxsl = renderxsl.replace("<!--GADGET:VALUE-OF:STATUSCODE-->", "");
		}
		gdResponse.setStylestring(renderxsl);
	}
	
	/** 
	 * send outstring to the client
	 * 
	 * @param outstring
	 * @param rawresponse
	 */
	protected void sendText(String outstring, HttpServletResponse rawresponse) throws ServletException, IOException {
		
	  // Caching is disabled, and content type and encoding are set to UTF-8 before getWriter,
	  // since a charset set after obtaining the writer does not apply to it.
	  rawresponse.setHeader("Cache-Control", "no-cache");
	  rawresponse.setHeader("Expires", "0");
  	
	  rawresponse.setContentType("text/html; charset=UTF-8");
  	rawresponse.setCharacterEncoding("UTF-8");

		PrintWriter out = rawresponse.getWriter();
		out.print(outstring);
		out.close();
		
	}	
	
	/**
	 * replace all portal tokens
	 *    <!--PORTAL:TOKEN-->
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	private void replacePortalTokens(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	  // Content container tokens are the only portal token kind handled here.
	  replaceContentcontainerTokens(gdRequest, gdSession, gdResponse);
	}
	
	/**
	 * replace contentcontainer tokens
	 * 	<!--PORTAL:CONTENTCONTAINER:ID:
	 * 
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	private void replaceContentcontainerTokens(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
	  
	  // Each loop pass handles the first container ID token in the current stylesheet text.
	  String renderxsl = gdResponse.getStylestring();
	  
	  while (renderxsl.indexOf("<!--PORTAL:CONTENTCONTAINER:") > -1) {
	    
	    int posstart = renderxsl.indexOf("<!--PORTAL:CONTENTCONTAINER:ID");
	    int posend = renderxsl.indexOf("-->",posstart);
	    // The token excludes the closing '-->', e.g. '<!--PORTAL:CONTENTCONTAINER:ID:hdr-->' gives
	    // a token that splits on ':' into four parts with id 'hdr' at index 3.
	    String token = renderxsl.substring(posstart,posend);
	    
	    String[] tokens = token.split(":");
	    String contentcontainerid = tokens[3];
	    
	    try {
  	    // token is well formed
  	    if (tokens.length == 4 || tokens.length == 5) {
  	      gdRequest.log.info("... analyzing contentcontainer with contentcontainerid: " + contentcontainerid);
  	      // The container is fetched for Portal.portalid, and its render stylesheet is spliced in
  	      // at every occurrence of the token; any exception from the lookup or splice is caught,
  	      // and the token is then removed.
  	      PortalContentcontainer thisportalcontentcontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
  	      renderxsl = renderxsl.replace(token + "-->", thisportalcontentcontainer.getRenderstylesheet());
  	    }
	    }
	    catch (Exception e) {
	      // can most likely be ignored
	    }
	    
	    // drop any token left unreplaced so the loop ends
	    renderxsl = renderxsl.replace(token + "-->", "");
	  }
	  // The rewritten stylesheet is stored back on the response, where replaceTokens and the
	  // transform read it.
	  gdResponse.setStylestring(renderxsl);
	}	
	
}
