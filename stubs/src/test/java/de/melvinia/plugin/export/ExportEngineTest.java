package de.melvinia.plugin.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ExportEngineTest {

	private static final String CSV_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output method='text'/><xsl:param name='language'/>"
			+ "<xsl:template match='/'><xsl:value-of select='$language'/><xsl:text>&#10;</xsl:text>"
			+ "<xsl:for-each select='data/person'><xsl:value-of select='name'/>;<xsl:value-of select='city'/><xsl:text>&#10;</xsl:text></xsl:for-each>"
			+ "</xsl:template></xsl:stylesheet>";

	private static final String PDF_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
			+ "<xsl:template match='/'><fo:root><fo:layout-master-set><fo:simple-page-master master-name='A4' page-width='210mm' page-height='297mm'>"
			+ "<fo:region-body margin='20mm'/></fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='A4'>"
			+ "<fo:flow flow-name='xsl-region-body'><xsl:for-each select='data/person'><fo:block><xsl:value-of select='name'/></fo:block></xsl:for-each>"
			+ "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";

	@Test
	void rendersCsvAndPdfFromStylesheetsOfTheExportPath() throws Exception {
		Path exportpath = Files.createTempDirectory(new File("target").toPath(), "export");
		Files.writeString(exportpath.resolve("persons_csv.xsl"), CSV_XSL);
		Files.writeString(exportpath.resolve("persons_pdf.xsl"), PDF_XSL);
		XML data = new XML("data");
		XML person = new XML("person");
		person.appendNode("name", "Müller");
		person.appendNode("city", "Köln");
		data.appendXML(person);
		ExportEngine engine = new ExportEngine(exportpath.toString(), ".");

		ExportDocument csv = new ExportDocument("DE", "persons_csv.xsl", ExportDocument.DocumentType.DOCUMENTFORMAT_CSV);
		csv.setEncoding("Windows-1252");
		byte[] bytes = engine.render(csv, data);
		assertArrayEquals("DE\nMüller;Köln\n".getBytes("Windows-1252"), bytes);

		ExportDocument pdf = new ExportDocument("DE", ExportDocument.DocumentType.DOCUMENTFORMAT_PDF, PDF_XSL);
		pdf.setPDFOptions("1234", "1234", true, true, true, true, true);
		byte[] document = engine.render(pdf, data);
		Path file = Files.write(exportpath.resolve("persons.pdf"), document);
		String head = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		assertTrue(head.startsWith("%PDF-"));
		assertTrue(head.contains("/Encrypt"));

		assertThrows(ExportException.class, () -> engine.render(new ExportDocument("DE", "missing.xsl", ExportDocument.DocumentType.DOCUMENTFORMAT_HTML), data));
		engine.destroy();
	}
}
