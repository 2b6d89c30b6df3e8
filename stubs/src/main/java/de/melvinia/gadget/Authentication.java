// Stands in for the gadget host framework's Authentication: the way a user proves who he is
// (FORM login, BASIC header or the HOST the request comes from). Written from its callers.
package de.melvinia.gadget;

public class Authentication {

	private final String id;

	public Authentication(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
