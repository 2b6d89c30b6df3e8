// Stands in for the gadget host framework's GadgetRequest: one HTTP request to a gadget. Parameters
// come from the query string and form fields; variables from a JSON object body (else the parameter
// of that name); files from multipart parts; resource view/id from /api/<resource>/<view>/<id>.
package de.melvinia.gadget;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class GadgetRequest {

	public GadgetLogger log;

	private final HttpServletRequest request;
	private final String path;
	private final String resourceview;
	private final String resourceid;
	private final Map<String, String> variables = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final List<String> filenames = new ArrayList<>();
	private String statuscode = null;
	private String statusvalue = null;

	public GadgetRequest(HttpServletRequest request, String path, String resourceview, String resourceid) throws IOException {
		this.log = new GadgetLogger(Gadget.log);
		this.request = request;
		this.path = path;
		this.resourceview = resourceview;
		this.resourceid = resourceid;
		String contenttype = request.getContentType() == null ? "" : request.getContentType().toLowerCase();
		if (contenttype.startsWith("application/json")) {
			String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!body.isBlank()) {
				JsonObject json = JsonParser.parseString(body).getAsJsonObject();
				for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
					JsonElement value = entry.getValue();
					if (value.isJsonObject() && value.getAsJsonObject().has("value")) {
						value = value.getAsJsonObject().get("value");
					}
					variables.put(entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
				}
			}
		} else if (contenttype.startsWith("multipart/form-data")) {
			try {
				for (Part part : request.getParts()) {
					if (part.getSubmittedFileName() != null) {
						try (InputStream in = part.getInputStream()) {
							byte[] data = in.readAllBytes();
							files.put(part.getName(), data);
							files.put(part.getSubmittedFileName(), data);
							filenames.add(part.getSubmittedFileName());
						}
					}
				}
			} catch (javax.servlet.ServletException e) {
				throw new IOException("multipart request not readable: " + e.getMessage(), e);
			}
		}
	}

	/** the path inside the gadget, e.g. /api/connector/status or /index.html */
	public String getPath() {
		return path;
	}

	public String getResourceview() {
		return resourceview;
	}

	public String getResourceid() {
		return resourceid;
	}

	public String getRequesterip() {
		return request.getRemoteAddr();
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public String getParameter(String name, String validation) {
		return getParameter(name, new Validation(validation));
	}

	/** the parameter when it meets the validation; otherwise null, and the request is marked invalid */
	public String getParameter(String name, Validation validation) {
		String value = request.getParameter(name);
		String failed = validation.check(value);
		if (failed == null) {
			return value;
		}
		log.debug("getParameter()...parameter " + name + " fails condition " + failed);
		if (statuscode == null) {
			statuscode = "ERROR_VALIDATION_" + failed + "_" + name.toUpperCase();
			statusvalue = value;
		}
		return null;
	}

	public boolean isValidRequest() {
		return statuscode == null;
	}

	public String getStatuscode() {
		return statuscode;
	}

	public String getStatusvalue() {
		return statusvalue;
	}

	public HashMap<String, String> getParameterAsHashmap() {
		HashMap<String, String> map = new HashMap<>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			map.put(name, request.getParameter(name));
		}
		return map;
	}

	/** the parameters whose names start with the prefix, keyed by the name without it */
	public HashMap<String, String> getParametersWithPrefix(String prefix) {
		HashMap<String, String> map = new HashMap<>();
		for (Map.Entry<String, String> entry : getParameterAsHashmap().entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				map.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return map;
	}

	public String getVariable(String name) {
		return variables.containsKey(name) ? variables.get(name) : request.getParameter(name);
	}

	public HashMap<String, String> getVariableAsHashmap() {
		HashMap<String, String> map = variables.isEmpty() ? getParameterAsHashmap() : new HashMap<>();
		map.putAll(variables);
		return map;
	}

	public byte[] getFileFromRequest(String name) {
		return name == null ? null : files.get(name);
	}

	public List<String> getFilenamesFromRequest() {
		return new ArrayList<>(filenames);
	}
}
