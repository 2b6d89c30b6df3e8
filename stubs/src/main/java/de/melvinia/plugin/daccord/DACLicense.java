// Stands in for the system plugin's DACLicense. This replacement holds no key and accepts none:
// every licence check refuses, whatever licence string, hash or setting is given.
package de.melvinia.plugin.daccord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACLicense {

	private static final Logger log = LogManager.getLogger(DACLicense.class);

	public DACLicense(String license, String decryptionhash) {
		// the licence string is not read: there is nothing it could unlock
	}

	public Boolean isUsageLicensed(String productcode) {
		log.info("isUsageLicensed()...no licence for usage: " + productcode);
		return false;
	}
}
