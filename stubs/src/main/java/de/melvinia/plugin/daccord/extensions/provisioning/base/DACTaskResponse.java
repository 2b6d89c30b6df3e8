// Stands in for the provisioning extension's task handler answer (library not in the tree): success and the
// object the handler created or changed.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import java.util.HashMap;

public class DACTaskResponse {

	private boolean success = false;
	private String objectuniqueid;
	private String objectname;
	private String displayname;
	private final HashMap<String, String> properties = new HashMap<String, String>();

	public void setSuccess() {
		success = true;
	}

	public void setError() {
		success = false;
	}

	public boolean wasSuccess() {
		return success;
	}

	public void setObjectUniqueid(String objectuniqueid) {
		this.objectuniqueid = objectuniqueid;
	}

	public void setObjectName(String objectname) {
		this.objectname = objectname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getDisplayname() {
		return displayname != null ? displayname : objectname;
	}

	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	/** the added properties with the object's uniqueid, its globaluniqueid (systemid-uniqueid) and its name */
	public HashMap<String, String> getProperties(String systemid) {
		HashMap<String, String> hm = new HashMap<String, String>(properties);
		if (objectuniqueid != null && !objectuniqueid.isBlank()) {
			hm.put("uniqueid", objectuniqueid);
			hm.put("globaluniqueid", systemid + "-" + objectuniqueid);
		}
		if (objectname != null) hm.put("name", objectname);
		return hm;
	}
}
