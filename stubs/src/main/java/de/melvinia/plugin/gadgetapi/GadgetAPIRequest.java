// Stands in for the gadget API library's GadgetAPIRequest: one call on a resource of another gadget,
// method GET, CREATE, UPDATE, DELETE or DOWNLOAD (a GET whose file answer is saved in the file path).
package de.melvinia.plugin.gadgetapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GadgetAPIRequest {

	private final String method;
	private final String resource;
	private final String resourceid;
	private final String resourceview;
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private final List<GadgetAPIVariable> variables = new ArrayList<>();
	private long timeoutmillis = 30000;
	private String filepath;

	public GadgetAPIRequest(String method, String resource, String resourceid, String resourceview) {
		this.method = method;
		this.resource = resource;
		this.resourceid = resourceid;
		this.resourceview = resourceview;
	}

	/** a null value is left out */
	public void addParameter(String name, String value) {
		if (value != null) parameters.put(name, value);
	}

	public void addVariable(GadgetAPIVariable variable) {
		variables.add(variable);
	}

	/** milliseconds */
	public void setTimeout(String timeout) {
		timeoutmillis = Long.parseLong(timeout.trim());
	}

	/** folder a DOWNLOAD saves the received file in */
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	String getMethod() { return method; }

	String getResource() { return resource; }

	String getResourceid() { return resourceid; }

	String getResourceview() { return resourceview; }

	Map<String, String> getParameters() { return parameters; }

	List<GadgetAPIVariable> getVariables() { return variables; }

	long getTimeoutmillis() { return timeoutmillis; }

	String getFilepath() { return filepath; }
}
