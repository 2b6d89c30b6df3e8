/*
 * Reads a delimited text file line by line in a given charset, strips a leading byte order mark,
 * and skips an optional dummy line and empty lines. Column names come either from the file's first
 * line or from setColumnNames. Each line goes through split, which honours a quote character, and
 * becomes a row of values labelled with their column names. The setters must be called before
 * parseForPreview, which also overwrites columnNames and numberValuesInRow when it reads the
 * header from the file.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a delimited text file and turns its first rows into preview XML.
 */
public class CSVParser {

	// rows a preview holds at most
	private static final int PREVIEWROWS = 100;

	private final String csvfile;
	private final String fileencoding;
	private final Logger log;

	private char delimiter = ';';
	private char stringDelimiter = '"';
	private boolean containsDummyLine = false;
	private boolean firstLineAreColumnNames = false;
	private String[] columnNames = new String[0];
	private int numberValuesInRow = 0;
	/**
	 * Counts data rows only; header, dummy and empty lines do not use it up.
	 */
	private int maxCount = PREVIEWROWS;

	public CSVParser(String csvfile, String fileencoding, Logger log) {
		this.csvfile = csvfile;
		this.fileencoding = fileencoding;
		this.log = (log != null) ? log : LogManager.getLogger(Gadget.NAME);
	}

	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public char getStringDelimiter() {
		return stringDelimiter;
	}

	public void setContainsDummyLine(boolean containsDummyLine) {
		this.containsDummyLine = containsDummyLine;
	}

	public void setFirstLineAreColumnNames(boolean firstLineAreColumnNames) {
		this.firstLineAreColumnNames = firstLineAreColumnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setNumberValuesInRow(int numberValuesInRow) {
		this.numberValuesInRow = numberValuesInRow;
	}

	public int getNumberValuesInRow() {
		return numberValuesInRow;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	/**
	 * Reads up to maxCount rows: <preview><columns><column/>..</columns><rows><row><value column=".."/>..</row>..</rows></preview>.
	 * A file that cannot be read gives <preview><error>code</error></preview>.
	 */
	public XML parseForPreview() {
		XML preview = new XML("preview");
		Charset charset;
		try {
			// A null or blank encoding means UTF-8; an unknown or malformed name throws from
			// Charset.forName and ends the preview with only an error node.
			charset = (fileencoding == null || fileencoding.isBlank()) ? StandardCharsets.UTF_8 : Charset.forName(fileencoding);
		} catch (Exception e) {
			log.error("parseForPreview()...unknown file encoding: " + fileencoding);
			preview.appendNode("error", "ERROR_WRONG_FILEENCODING");
			return preview;
		}

		XML xmlRows = new XML("rows");
		int count = 0;
		// Already true when names come from setColumnNames, so the first non-empty line is then
		// data.
		boolean headerRead = !firstLineAreColumnNames;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvfile), charset))) {
			// The dummy line is dropped before the BOM check, so a BOM is stripped only from the
			// line read after it.
			if (containsDummyLine) {
				reader.readLine();
			}
			String line;
			boolean first = true;
			while (count < maxCount && (line = reader.readLine()) != null) {
				// Java's UTF-8 decoder keeps a byte order mark as U+FEFF, and only the first line
				// read in the loop can carry it.
				if (first && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				first = false;
				// Empty lines are skipped without counting, e.g. a header, two rows, a blank line
				// and one more row give rowcount 3.
				if (line.isEmpty()) {
					continue;
				}
				List<String> values = split(line);
				if (!headerRead) {
					columnNames = values.toArray(new String[0]);
					numberValuesInRow = columnNames.length;
					headerRead = true;
					continue;
				}
				XML xmlRow = new XML("row");
				for (int i = 0; i < values.size(); i++) {
					String column = (i < columnNames.length) ? columnNames[i] : String.valueOf(i + 1);
					xmlRow.appendNode("value", values.get(i), XML.creatAttributeContainer("column", column));
				}
				xmlRows.appendXML(xmlRow);
				count++;
			}
		} catch (IOException e) {
			log.error("parseForPreview()...error reading file: " + csvfile, e);
			preview.appendNode("error", "ERROR_OPENING_FILE");
			return preview;
		}

		XML xmlColumns = new XML("columns");
		for (String column : columnNames) {
			xmlColumns.appendNode("column", column);
		}
		preview.appendXML(xmlColumns);
		preview.appendXML(xmlRows);
		preview.appendNode("rowcount", String.valueOf(count));
		return preview;
	}

	// splits one line at the delimiter; values in string delimiters may hold the delimiter, a doubled string delimiter is one
	private List<String> split(String line) {
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == stringDelimiter && i + 1 < line.length() && line.charAt(i + 1) == stringDelimiter) {
					value.append(c);
					i++;
				} else if (c == stringDelimiter) {
					quoted = false;
				} else {
					value.append(c);
				}
			} else if (c == stringDelimiter) {
				quoted = true;
			} else if (c == delimiter) {
				values.add(value.toString());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		values.add(value.toString());
		return values;
	}
}
