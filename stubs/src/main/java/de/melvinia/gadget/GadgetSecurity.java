// Stands in for the gadget host framework's GadgetSecurity (Gadget.gdSecurity): the protected
// resources of a gadget, the built-in authorizations/authentications and their times to live.
package de.melvinia.gadget;

import java.util.ArrayList;
import java.util.List;

public class GadgetSecurity {

	public Authorization authorization_AUTHENTICATED = new Authorization("AUTHENTICATED");
	public Authorization authorization_VALIDATED_HOST = new Authorization("VALIDATED_HOST");
	public Authentication authentication_FORM = new Authentication("FORM");
	public Authentication authentication_BASIC = new Authentication("BASIC");
	public Authentication authentication_HOST = new Authentication("HOST");

	private final List<ProtectedResource> protectedresources = new ArrayList<>();
	private int protectedresourcetimetolive = 0;
	private int grantedauthorizationstimetolive = 0;
	private long protectedresourcesrefreshed = System.currentTimeMillis();

	public synchronized void addProtectedResource(ProtectedResource protectedresource) {
		protectedresources.add(protectedresource);
	}

	public synchronized void setOrAddProtectedResource(ProtectedResource protectedresource) {
		for (int i = 0; i < protectedresources.size(); i++) {
			if (protectedresources.get(i).sameRule(protectedresource)) {
				protectedresources.set(i, protectedresource);
				return;
			}
		}
		protectedresources.add(protectedresource);
	}

	/** minutes after which the authorization handler refreshes the protected resources (0 = never) */
	public void setProtectedResourceTimetolive(int minutes) {
		protectedresourcetimetolive = minutes;
	}

	/** minutes after which the granted authorizations of a session are refreshed (0 = never) */
	public void setGrantedAuthorizationsTimetolive(int minutes) {
		grantedauthorizationstimetolive = minutes;
	}

	/** true when every required authorization is among the granted ones */
	public static boolean isAuthorized(List<Authorization> granted, List<Authorization> required) {
		if (required == null) {
			return true;
		}
		for (Authorization authorization : required) {
			if (authorization != null && (granted == null || !granted.contains(authorization))) {
				return false;
			}
		}
		return true;
	}

	/** the ids of the authorizations separated by ';' (for log lines) */
	public static String getAuthorizationsAsString(List<Authorization> authorizations) {
		StringBuilder ids = new StringBuilder();
		for (Authorization authorization : authorizations) {
			ids.append(ids.length() == 0 ? "" : ";").append(authorization == null ? "" : authorization.getId());
		}
		return ids.toString();
	}

	/** the first protected resource whose rule matches the path inside the gadget, or null */
	synchronized ProtectedResource find(String path) {
		for (ProtectedResource protectedresource : protectedresources) {
			if (protectedresource.matches(path)) {
				return protectedresource;
			}
		}
		return null;
	}

	synchronized void clear() {
		protectedresources.clear();
	}

	boolean protectedResourcesExpired() {
		return protectedresourcetimetolive > 0
				&& System.currentTimeMillis() - protectedresourcesrefreshed > protectedresourcetimetolive * 60000L;
	}

	void protectedResourcesRefreshed() {
		protectedresourcesrefreshed = System.currentTimeMillis();
	}

	boolean grantedAuthorizationsExpired(long grantedat) {
		return grantedauthorizationstimetolive > 0
				&& System.currentTimeMillis() - grantedat > grantedauthorizationstimetolive * 60000L;
	}
}
