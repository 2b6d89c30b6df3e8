// Stands in for the gadget host framework's configuration object behind Gadget.gdConfig: the file
// <home>/config.xml (<config><section><name>value</name></section></config>), with a fallback to
// the config.xml of the CONFIGENVNAME home for parameters the gadget's own file lacks.
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class GadgetConfiguration {

	private final String resourcepath;
	private final File configfile;
	private final Document config;
	private final Document fallback;

	public GadgetConfiguration(String home, String fallbackhome) {
		String path = new File(home).getAbsolutePath();
		resourcepath = path.endsWith(File.separator) ? path : path + File.separator;
		configfile = new File(resourcepath, "config.xml");
		config = configfile.isFile() ? read(configfile) : DocumentHelper.createDocument(DocumentHelper.createElement("config"));
		File fallbackfile = fallbackhome == null ? null : new File(fallbackhome, "config.xml");
		fallback = fallbackfile != null && fallbackfile.isFile() && !fallbackfile.getAbsoluteFile().equals(configfile.getAbsoluteFile())
				? read(fallbackfile) : null;
	}

	private static Document read(File file) {
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return reader.read(file);
		} catch (Exception e) {
			throw new IllegalStateException("config file not readable: " + file + ": " + e.getMessage(), e);
		}
	}

	/** the gadget home, absolute, ending with a separator */
	public String getResourcepath() {
		return resourcepath;
	}

	public synchronized String getParameter(String name) {
		String value = find(config, name, null);
		return value != null || fallback == null ? value : find(fallback, name, null);
	}

	public synchronized String getParameter(String name, String section) {
		String value = find(config, name, section);
		return value != null || fallback == null ? value : find(fallback, name, section);
	}

	private static String find(Document document, String name, String section) {
		Element root = document.getRootElement();
		for (Element sectionelement : root.elements()) {
			if (section == null || sectionelement.getName().equals(section)) {
				Element parameter = sectionelement.element(name);
				if (parameter != null) {
					return parameter.getText().trim();
				}
			}
		}
		return null;
	}

	public synchronized void setParameter(String name, String value, String section) {
		Element root = config.getRootElement();
		Element sectionelement = root.element(section);
		if (sectionelement == null) {
			sectionelement = root.addElement(section);
		}
		Element parameter = sectionelement.element(name);
		if (parameter == null) {
			parameter = sectionelement.addElement(name);
		}
		parameter.setText(value == null ? "" : value);
	}

	/** writes the configuration as it is now back to <home>/config.xml */
	public synchronized void saveConfigXML() {
		try (OutputStream out = new FileOutputStream(configfile)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(config);
			writer.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** the configuration file as it is stored on disk */
	public synchronized XML getStoredConfigXML() {
		return new XML(configfile.isFile() ? read(configfile).getRootElement() : DocumentHelper.createElement("config"));
	}
}
