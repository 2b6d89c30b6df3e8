// Stands in for the gadget host framework's ProtectedResource: a request path rule ("path",
// "startswith"|"equals", value) with the authorizations and authentications it requires.
package de.melvinia.gadget;

import java.util.ArrayList;
import java.util.List;

public class ProtectedResource {

	private final String type;
	private final String operator;
	private final String value;
	private final ArrayList<Authorization> requiredauthorizations = new ArrayList<>();
	private final ArrayList<Authentication> requiredauthentications = new ArrayList<>();
	long created = System.currentTimeMillis();

	public ProtectedResource(String type, String operator, String value) {
		this.type = type;
		this.operator = operator;
		this.value = value;
	}

	public void addRequiredAuthorization(Authorization authorization) {
		requiredauthorizations.add(authorization);
	}

	public void addRequiredAuthorizations(List<Authorization> authorizations) {
		requiredauthorizations.addAll(authorizations);
	}

	public void addRequiredAuthentication(Authentication authentication) {
		requiredauthentications.add(authentication);
	}

	public void addRequiredAuthentications(List<Authentication> authentications) {
		requiredauthentications.addAll(authentications);
	}

	ArrayList<Authorization> getRequiredAuthorizations() {
		return requiredauthorizations;
	}

	ArrayList<Authentication> getRequiredAuthentications() {
		return requiredauthentications;
	}

	boolean sameRule(ProtectedResource other) {
		return type.equalsIgnoreCase(other.type) && operator.equalsIgnoreCase(other.operator) && value.equals(other.value);
	}

	boolean matches(String path) {
		if (!"path".equalsIgnoreCase(type) || path == null || value == null) {
			return false;
		}
		if ("equals".equalsIgnoreCase(operator)) {
			return path.equals(value);
		}
		return path.startsWith(value);
	}
}
