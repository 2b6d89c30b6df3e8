// Stands in for the gadget host framework's Authorization: a named right that a protected resource
// requires and a session may be granted. Written from its callers in the parts.
package de.melvinia.gadget;

public class Authorization {

	private final String id;

	public Authorization(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Authorization && id != null && id.equalsIgnoreCase(((Authorization) other).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
