// Stands in for the export library's ExportException: a document that could not be rendered.
package de.melvinia.plugin.export;

public class ExportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
