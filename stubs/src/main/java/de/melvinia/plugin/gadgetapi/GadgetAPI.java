// Stands in for the gadget API library's GadgetAPI: HTTP calls (java.net.http, Basic authentication) on the REST
// resources of another gadget on this host, base URL http://127.0.0.1:<port>/<PATH>/api/. A request goes to
// <base><resource>[/<view>][/<id>] (an id without view: <resource>//<id>); CREATE is POST, UPDATE PUT, DELETE DELETE,
// GET and DOWNLOAD GET. Parameters go in the query string (multipart text fields for sendByteArrays), variables as a
// JSON object body {"name":{"value":..,"type":..}}.
package de.melvinia.plugin.gadgetapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GadgetAPI {

	private static final Logger log = LogManager.getLogger(GadgetAPI.class);

	private final String url;
	private final String authorization;
	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public GadgetAPI(String url, String username, String password) {
		this.url = url.endsWith("/") ? url : url + "/";
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public GadgetAPIResponse sendRequest(GadgetAPIRequest request) {
		HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
		String contenttype = null;
		if (!request.getVariables().isEmpty()) {
			JsonObject json = new JsonObject();
			for (GadgetAPIVariable v : request.getVariables()) {
				JsonObject value = new JsonObject();
				value.addProperty("value", v.getValue());
				value.addProperty("type", v.getType());
				json.add(v.getName(), value);
			}
			body = HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8);
			contenttype = "application/json; charset=UTF-8";
		}
		return send(request, uri(request, true), body, contenttype);
	}

	/**
	 * asks the other gadget to restart: UPDATE integrationpackage/restartgadgets, which the gadgets answer by setting
	 * their restart flag; false when it was not done
	 */
	public boolean restart() {
		return sendRequest(new GadgetAPIRequest("UPDATE", "integrationpackage", null, "restartgadgets")).wasSuccess();
	}

	/** sends the files (name to content) and the parameters as multipart/form-data */
	public GadgetAPIResponse sendByteArrays(GadgetAPIRequest request, Map<String, byte[]> files) {
		String boundary = "----gadgetapi" + UUID.randomUUID();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> p : request.getParameters().entrySet()) {
			out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\"" + f.getKey()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			if (f.getValue() != null) out.writeBytes(f.getValue());
			out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(request, uri(request, false), HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()), "multipart/form-data; boundary=" + boundary);
	}

	private URI uri(GadgetAPIRequest request, boolean withparameters) {
		StringBuilder path = new StringBuilder(url).append(encode(request.getResource()));
		if (request.getResourceview() != null || request.getResourceid() != null) {
			path.append('/').append(request.getResourceview() == null ? "" : encode(request.getResourceview()));
		}
		if (request.getResourceid() != null) path.append('/').append(encode(request.getResourceid()));
		if (withparameters && !request.getParameters().isEmpty()) {
			char separator = '?';
			for (Map.Entry<String, String> p : request.getParameters().entrySet()) {
				path.append(separator).append(encode(p.getKey())).append('=').append(encode(p.getValue()));
				separator = '&';
			}
		}
		return URI.create(path.toString());
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private GadgetAPIResponse send(GadgetAPIRequest request, URI uri, HttpRequest.BodyPublisher body, String contenttype) {
		try {
			String method = switch (request.getMethod().toUpperCase()) {
				case "CREATE" -> "POST";
				case "UPDATE" -> "PUT";
				case "DELETE" -> "DELETE";
				case "GET", "DOWNLOAD" -> "GET";
				default -> throw new IllegalArgumentException("unknown method " + request.getMethod());
			};
			HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(request.getTimeoutmillis()))
					.header("Authorization", authorization).method(method, body);
			if (contenttype != null) builder.header("Content-Type", contenttype);
			HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
			String type = response.headers().firstValue("Content-Type").orElse("");
			log.debug("GadgetAPI()...{} {} -> {}", method, uri, response.statusCode());

			if (request.getMethod().equalsIgnoreCase("DOWNLOAD") && !type.contains("xml")) {
				if (response.statusCode() != 200) return new GadgetAPIResponse(false, null);
				String filename = response.headers().firstValue("Content-Disposition").map(GadgetAPI::filename).orElse(null);
				if (filename == null || request.getFilepath() == null) return new GadgetAPIResponse(false, null);
				Files.write(new File(request.getFilepath(), filename).toPath(), response.body());
				return new GadgetAPIResponse(true, null);
			}
			Element root = null;
			if (response.body().length > 0) {
				try {
					SAXReader reader = new SAXReader();
					reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					root = reader.read(new ByteArrayInputStream(response.body())).getRootElement();
				} catch (Exception e) {
					log.error("GadgetAPI()...answer of {} is no XML", uri);
				}
			}
			Element status = root == null ? null : root.element("status");
			boolean success = response.statusCode() == 200 && root != null
					&& (status == null || "success".equalsIgnoreCase(status.elementTextTrim("type")));
			return new GadgetAPIResponse(success, root);
		} catch (Exception e) {
			log.error("GadgetAPI()..." + request.getMethod() + " " + uri + " failed: " + e);
			return new GadgetAPIResponse(false, null);
		}
	}

	// the plain file name of a Content-Disposition header (path parts dropped)
	private static String filename(String disposition) {
		int i = disposition.indexOf("filename=");
		if (i < 0) return null;
		String name = disposition.substring(i + 9).trim();
		if (name.startsWith("\"")) name = name.substring(1, Math.max(1, name.indexOf('"', 1)));
		else if (name.indexOf(';') >= 0) name = name.substring(0, name.indexOf(';')).trim();
		name = new File(name.replace('\\', '/')).getName();
		return name.isEmpty() ? null : name;
	}
}
