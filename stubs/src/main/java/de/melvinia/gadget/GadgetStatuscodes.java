// Stands in for the gadget host framework's GadgetStatuscodes: the readable text of a status code,
// taken from <gadget home>/statuscodes.properties (code=text); a code without text stays as it is.
package de.melvinia.gadget;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class GadgetStatuscodes {

	public static String message(String statuscode) {
		if (statuscode == null) {
			return "UNKNOWN";
		}
		if (Gadget.gdConfig != null) {
			File file = new File(Gadget.gdConfig.getResourcepath(), "statuscodes.properties");
			if (file.isFile()) {
				Properties properties = new Properties();
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
					return properties.getProperty(statuscode, statuscode);
				} catch (Exception e) {
					Gadget.log.debug("message()...statuscodes.properties not readable: " + e.getMessage());
				}
			}
		}
		return statuscode;
	}
}
