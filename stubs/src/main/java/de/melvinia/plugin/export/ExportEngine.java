// Stands in for the export library's ExportEngine: renders gadget XML through an XSL stylesheet from the export path.
// CSV and HTML are the stylesheet's text output in the document's encoding; PDF is the stylesheet's XSL-FO output
// laid out by Apache FOP (encrypted when the document has PDF options).
package de.melvinia.plugin.export;

import de.melvinia.plugin.xml.XML;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.pdf.PDFEncryptionParams;
import org.apache.fop.render.pdf.PDFEncryptionOption;

public class ExportEngine {

	private final File exportpath;
	private final File includepath;
	private FopFactory fopfactory;

	/** exportpath: folder of the stylesheets; includepath: base of relative includes in XSL texts (relative to exportpath) */
	public ExportEngine(String exportpath, String includepath) {
		this.exportpath = new File(exportpath);
		File include = new File(includepath == null ? "." : includepath);
		this.includepath = include.isAbsolute() ? include : new File(this.exportpath, include.getPath());
	}

	/** renders the XML as the document asks; the stylesheet gets the document's language as parameter "language" */
	public byte[] render(ExportDocument document, XML xml) throws ExportException {
		try {
			Source xsl;
			if (document.getStylestring() != null) {
				xsl = new StreamSource(new StringReader(document.getStylestring()), includepath.toURI().toString());
			} else {
				File stylefile = new File(exportpath, document.getStylefile());
				if (!stylefile.isFile()) throw new IllegalArgumentException("stylesheet not found: " + stylefile);
				xsl = new StreamSource(stylefile);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl);
			if (document.getLanguage() != null) transformer.setParameter("language", document.getLanguage());
			Source data = new StreamSource(new StringReader(xml.getElement().asXML()));

			if (document.getDocumenttype() == ExportDocument.DocumentType.DOCUMENTFORMAT_PDF) {
				ByteArrayOutputStream pdf = new ByteArrayOutputStream();
				FOUserAgent agent = fopFactory().newFOUserAgent();
				PDFEncryptionParams encryption = document.getPdfencryption();
				if (encryption != null) agent.getRendererOptions().put(PDFEncryptionOption.ENCRYPTION_PARAMS, encryption);
				Fop fop = fopFactory().newFop(MimeConstants.MIME_PDF, agent, pdf);
				transformer.transform(data, new SAXResult(fop.getDefaultHandler()));
				return pdf.toByteArray();
			}
			StringWriter text = new StringWriter();
			transformer.transform(data, new StreamResult(text));
			return text.toString().getBytes(document.getEncoding());
		} catch (Exception e) {
			throw new ExportException("ERROR_EXPORT_RENDER", e);
		}
	}

	private synchronized FopFactory fopFactory() {
		if (fopfactory == null) fopfactory = FopFactory.newInstance(exportpath.toURI());
		return fopfactory;
	}

	public synchronized void destroy() {
		fopfactory = null;
	}
}
