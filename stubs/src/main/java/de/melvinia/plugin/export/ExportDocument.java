// Stands in for the export library's ExportDocument: what to render (a stylesheet file in the export path or an XSL
// text), into which format, for which language, with which encoding and PDF protection.
package de.melvinia.plugin.export;

import org.apache.fop.pdf.PDFEncryptionParams;

public class ExportDocument {

	public enum DocumentType { DOCUMENTFORMAT_PDF, DOCUMENTFORMAT_CSV, DOCUMENTFORMAT_HTML }

	private final String language;
	private final DocumentType documenttype;
	private final String stylefile;
	private final String stylestring;
	private String encoding = "UTF-8";
	private PDFEncryptionParams pdfencryption;

	/** stylefile: name of the XSL file in the engine's export path */
	public ExportDocument(String language, String stylefile, DocumentType documenttype) {
		this.language = language;
		this.stylefile = stylefile;
		this.stylestring = null;
		this.documenttype = documenttype;
	}

	/** stylestring: the XSL stylesheet itself */
	public ExportDocument(String language, DocumentType documenttype, String stylestring) {
		this.language = language;
		this.stylefile = null;
		this.stylestring = stylestring;
		this.documenttype = documenttype;
	}

	/** character set of CSV and HTML output */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** protects a PDF: passwords to open and to change it, and what a reader may do with it */
	public void setPDFOptions(String userpassword, String ownerpassword, boolean allowprint, boolean allowcopycontent,
			boolean alloweditcontent, boolean alloweditannotations, boolean encryptmetadata) {
		pdfencryption = new PDFEncryptionParams(userpassword, ownerpassword, allowprint, allowcopycontent, alloweditcontent,
				alloweditannotations, encryptmetadata);
	}

	String getLanguage() { return language; }

	DocumentType getDocumenttype() { return documenttype; }

	String getStylefile() { return stylefile; }

	String getStylestring() { return stylestring; }

	String getEncoding() { return encoding; }

	PDFEncryptionParams getPdfencryption() { return pdfencryption; }
}
