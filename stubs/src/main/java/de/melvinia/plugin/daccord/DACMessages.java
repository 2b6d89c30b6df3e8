// Stands in for the system plugin's DACMessages: the readable text of a status message key
// (texts in messages.properties beside this class; an unknown key is returned as it is).
package de.melvinia.plugin.daccord;

import java.io.InputStream;
import java.util.Properties;

public class DACMessages {

	private static final Properties texts = new Properties();

	static {
		try (InputStream in = DACMessages.class.getResourceAsStream("messages.properties")) {
			if (in != null) texts.load(in);
		} catch (Exception e) {
			// without the file every key stands for itself
		}
	}

	public static String text(String key) {
		if (key == null) return "";
		return texts.getProperty(key, key);
	}
}
