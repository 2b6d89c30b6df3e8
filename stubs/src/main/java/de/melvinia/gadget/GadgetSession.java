// Stands in for the gadget host framework's GadgetSession: what pages and handlers keep for a user
// between requests (in the servlet session of the gadget), the granted authorizations, and the
// display settings language/device/integrationmode/displaymode/contentid/containerid, which a
// request may set with parameters of the same names.
package de.melvinia.gadget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class GadgetSession {

	private static final String PREFIX = "gadget.";
	private static final String DEFAULTSCOPE = "local";
	private final HttpSession session;

	public GadgetSession(HttpServletRequest request) {
		this.session = request.getSession(true);
		setIfGiven(request, "language");
		setIfGiven(request, "device");
		setIfGiven(request, "integrationmode");
		setIfGiven(request, "displaymode");
		setIfGiven(request, "contentid");
		setIfGiven(request, "containerid");
	}

	private void setIfGiven(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		if (value != null && !value.isEmpty()) {
			session.setAttribute(PREFIX + name, value);
		}
	}

	private String setting(String name, String fallback) {
		Object value = session.getAttribute(PREFIX + name);
		return value == null ? fallback : value.toString();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> scope(String scope) {
		HashMap<String, Object> map = (HashMap<String, Object>) session.getAttribute(PREFIX + "scope." + scope);
		if (map == null) {
			map = new HashMap<>();
			session.setAttribute(PREFIX + "scope." + scope, map);
		}
		return map;
	}

	public Object getParameterFromSession(String key) {
		return getParameterFromSession(DEFAULTSCOPE, key);
	}

	public Object getParameterFromSession(String scope, String key) {
		synchronized (session) {
			return scope(scope).get(key);
		}
	}

	public void saveParameterInSession(String key, Object value) {
		saveParameterInSession(DEFAULTSCOPE, key, value);
	}

	public void saveParameterInSession(String scope, String key, Object value) {
		synchronized (session) {
			scope(scope).put(key, value);
		}
	}

	public String getLanguage() {
		return setting("language", "en");
	}

	public void setLanguage(String language) {
		session.setAttribute(PREFIX + "language", language);
	}

	public String getDevice() {
		return setting("device", "desktop");
	}

	public String getIntegrationmode() {
		return setting("integrationmode", "standalone");
	}

	public String getDisplaymode() {
		return setting("displaymode", "default");
	}

	public String getContentid() {
		return setting("contentid", "");
	}

	public String getContainerid() {
		return setting("containerid", null);
	}

	public void addGrantedAuthorization(Authorization authorization) {
		synchronized (session) {
			ArrayList<Authorization> granted = getGrantedAuthorizations();
			if (!granted.contains(authorization)) {
				granted.add(authorization);
			}
		}
	}

	public void addGrantedAuthorizations(List<Authorization> authorizations) {
		if (authorizations != null) {
			for (Authorization authorization : authorizations) {
				addGrantedAuthorization(authorization);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Authorization> getGrantedAuthorizations() {
		synchronized (session) {
			ArrayList<Authorization> granted = (ArrayList<Authorization>) session.getAttribute(PREFIX + "granted");
			if (granted == null) {
				granted = new ArrayList<>();
				session.setAttribute(PREFIX + "granted", granted);
				session.setAttribute(PREFIX + "grantedat", System.currentTimeMillis());
			}
			return granted;
		}
	}

	/** the granted authorizations of the session the request belongs to */
	public ArrayList<Authorization> getGrantedAuthorizations(GadgetRequest gdRequest) {
		return getGrantedAuthorizations();
	}

	long grantedAt() {
		Object at = session.getAttribute(PREFIX + "grantedat");
		return at == null ? System.currentTimeMillis() : (Long) at;
	}

	void grantedRefreshed() {
		session.setAttribute(PREFIX + "grantedat", System.currentTimeMillis());
	}

	void invalidate() {
		session.invalidate();
	}
}
