// Stands in for the gadget host framework's GadgetResponse: the XML a page or resource builds, its
// success/error status code, and how it goes out (type XML, HTML, CUSTOM with a handler class,
// ATTACHMENT from a file, FILE from bytes), with the stylesheet settings used by HTML handlers and the XML answer.
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import javax.servlet.http.HttpServletResponse;

public class GadgetResponse {

	private final HttpServletResponse response;
	private final XML xml = new XML("gadget");
	private boolean success = true;
	private String statuscode = null;
	private String statusvaluename = null;
	private String statusvalue = null;
	private String type = "XML";
	private String classname = null;
	private String xmllogfilter = null;
	private String filename = null;
	private byte[] filedata = null;
	private String absoluteresourcepath = null;
	private String style = null;
	private String stylestring = null;
	private String stylepath = null;
	private String encoding = "UTF-8";

	public GadgetResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}

	public XML getXML() {
		return xml;
	}

	public void appendXML(XML part) {
		xml.appendXML(part);
	}

	public void appendNode(String name, String value) {
		xml.appendNode(name, value);
	}

	public void setSuccess() {
		setSuccess(null);
	}

	public void setSuccess(String code) {
		success = true;
		statuscode = code;
	}

	public void setError() {
		setError(null);
	}

	public void setError(String code) {
		success = false;
		statuscode = code;
	}

	public void setError(String code, String valuename, String value) {
		setError(code);
		statusvaluename = valuename;
		statusvalue = value;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isError() {
		return !success;
	}

	public String getStatuscode() {
		return statuscode;
	}

	public String getStatusvaluename() {
		return statusvaluename;
	}

	public String getStatusvalue() {
		return statusvalue;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	String getClassname() {
		return classname;
	}

	public void setXMLLogFilter(String xpath) {
		this.xmllogfilter = xpath;
	}

	public String getXMLLogFilter() {
		return xmllogfilter;
	}

	public void setFile(String filename, byte[] data) {
		this.filename = filename;
		this.filedata = data;
	}

	byte[] getFiledata() {
		return filedata;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	String getFilename() {
		return filename;
	}

	public void setAbsoluteResourcePath(String path) {
		this.absoluteresourcepath = path;
	}

	String getAbsoluteResourcePath() {
		return absoluteresourcepath;
	}

	/** the name of the page the response belongs to (its stylesheet is named after it) */
	public String getStyle() {
		return style;
	}

	void setStyle(String style) {
		this.style = style;
	}

	public void setStylestring(String stylestring) {
		this.stylestring = stylestring;
	}

	public String getStylestring() {
		return stylestring;
	}

	public void setStylepath(String stylepath) {
		this.stylepath = stylepath;
	}

	public String getStylepath() {
		return stylepath;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	String getEncoding() {
		return encoding;
	}
}
