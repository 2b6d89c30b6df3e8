// Stands in for the connector library's ConnectorResponse: the phase a collection is in and its data
// file (CSV lines written by the collection, or in raw data mode by the script it runs itself).
package de.melvinia.connector.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class ConnectorResponse {

	private final File datafile;
	private String currentphase = "START";
	private boolean rawdatamode = false;
	private long lines = 0;

	public ConnectorResponse(File datafile) {
		this.datafile = datafile;
	}

	public void setCurrentphase(String phase) {
		this.currentphase = phase;
	}

	public String getCurrentphase() {
		return currentphase;
	}

	/** the data file is written by someone else (a script), not through writeDataLine */
	public void setRawDataMode() {
		this.rawdatamode = true;
	}

	public boolean isRawDataMode() {
		return rawdatamode;
	}

	public synchronized void writeDataLine(String line) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(datafile.toPath(), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			writer.write(line);
			writer.newLine();
		}
		lines++;
	}

	public File getDatafile() {
		return datafile;
	}

	/** lines written through writeDataLine, or in raw data mode the lines the data file holds */
	public long getLines() throws IOException {
		if (rawdatamode) {
			if (!datafile.isFile()) {
				return 0;
			}
			try (java.util.stream.Stream<String> stream = Files.lines(datafile.toPath(), StandardCharsets.UTF_8)) {
				return stream.count();
			}
		}
		return lines;
	}
}
