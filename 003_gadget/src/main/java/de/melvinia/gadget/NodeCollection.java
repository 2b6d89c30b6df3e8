/*
 * Runs the data phase of a node collection. It resolves and checks the CSV file named in the
 * request, parses all of it with CSVParser, and writes each row as one data line through the
 * connector response. A failed check or a parser error ends the phase with an exception whose
 * message is the error code.
 */
package de.melvinia.gadget;

import de.melvinia.connector.core.ConnectorRequest;
import de.melvinia.connector.core.ConnectorResponse;
import de.melvinia.plugin.xml.XML;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * The node collection of the CSV connector: checks the collector's CSV file (csvfile, below the
 * collector's workpath unless it is absolute) with the connector's checkFile, reads it with the
 * CSVParser (csvfileencoding, csvdelimiter, csvfirstcolumnnames, csvcolumnnamesstring) and writes
 * one data line "column:value";"column:value"... per row.
 */
public class NodeCollection extends de.melvinia.connector.core.NodeCollection {

	public NodeCollection(String uniqueid, String collectorname, String logpath, String loglevel, String decryptionhash,
			String nodename, String callbackurl, String xmlstring, String workpath) {
		super(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, null, null, null, callbackurl, xmlstring, workpath);
	}

	public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		thislog.info("----------------------------------------------------------------------");
		thislog.info("phase_getnodedata()...[running]");
		// E.g. node name users gives phase USERS_GETDATA.
		coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_GETDATA");

		String csvfile = coRequest.getParameter("csvfile");
		String workpath = coRequest.getParameter("workpath");
		// A relative csvfile is taken below workpath, e.g. workpath /w/HR and data/u.csv give
		// /w/HR/data/u.csv; an absolute path or an empty workpath leaves it unchanged.
		if (workpath != null && !workpath.equals("") && !new File(csvfile).isAbsolute()) {
			csvfile = new File(workpath, csvfile).getPath();
		}
		thislog.info("phase_getnodedata()...checking CSV-file: " + csvfile);
		// checkFile gets the expected row count and first line from the request; a false result
		// stops the phase before any data line is written.
		if (!CSVConnector.checkFile(thislog, new File(csvfile), csvfile, coRequest.getParameter("rowcount"),
				coRequest.getParameter("firstline"))) {
			throw new Exception("ERROR_CHECK_FILE");
		}

		CSVParser reader = new CSVParser(csvfile, coRequest.getParameter("csvfileencoding"), thislog);
		// Only the first character of csvdelimiter is used; the quote character stays the parser's
		// default double quote.
		reader.setDelimiter(coRequest.getParameter("csvdelimiter").charAt(0));
		// Lifts the preview's row limit, so every row of the file is read.
		reader.setMaxCount(Integer.MAX_VALUE);
		if ("true".equals(coRequest.getParameter("csvfirstcolumnnames"))) {
			reader.setFirstLineAreColumnNames(true);
		} else {
			reader.setColumnNames(coRequest.getParameter("csvcolumnnamesstring").split(","));
		}
		XML data = reader.parseForPreview();
		if (data.getValue("error") != null) {
			throw new Exception(data.getValue("error"));
		}
		// Each row becomes quoted column:value pairs joined by semicolons, e.g. columns id,name
		// with values 1,x give "id:1";"name:x".
		for (XML row : data.findNodesByXPath("//rows/row")) {
			StringBuilder line = new StringBuilder();
			for (XML value : row.findNodes("value")) {
				line.append(line.length() == 0 ? "" : ";").append('"').append(value.getAttribute("column")).append(':')
						.append(value.getText()).append('"');
			}
			coResponse.writeDataLine(line.toString());
		}
		thislog.info("phase_getnodedata()...read " + coResponse.getLines() + " rows.");
	}
}
