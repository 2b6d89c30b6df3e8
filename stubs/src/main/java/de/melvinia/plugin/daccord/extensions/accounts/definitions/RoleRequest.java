// Stands in for the system accounts extension's RoleRequest: a (rr:RoleRequest) node read into an object -- a
// requested change (add/delete) of a role of a target node (Person/Identity) that waits for its requirements.
package de.melvinia.plugin.daccord.extensions.accounts.definitions;

import java.util.Map;

import org.neo4j.driver.types.Node;

public class RoleRequest {

	public enum RequestType { ASSIGNMENT, OTHER }

	public final String rolerequestid;
	public final String roleglobaluniqueid;
	public final String targetglobaluniqueid;
	public final String assignment_type;
	public final String add_effective_from;
	public final String add_effective_until;
	public final String taskaction;
	/** the requirements not met yet, e.g. "[add_approval]" ("" when none were recorded) */
	public final String requirements_not_fulfilled;
	public final boolean hasRequirementsNotFulfilled;
	public final RequestType type;
	public final Role.Action action;

	public RoleRequest(Node node) {
		Map<String, Object> p = node.asMap();
		rolerequestid = text(p.get("rolerequestid"));
		roleglobaluniqueid = text(p.get("roleglobaluniqueid"));
		targetglobaluniqueid = text(p.get("targetglobaluniqueid"));
		assignment_type = text(p.get("assignment_type"));
		add_effective_from = text(p.get("add_effective_from"));
		add_effective_until = text(p.get("add_effective_until"));
		taskaction = text(p.get("taskaction"));
		String open = text(p.get("requirements_not_fulfilled"));
		requirements_not_fulfilled = open == null ? "" : open;
		hasRequirementsNotFulfilled = !requirements_not_fulfilled.isBlank() && !requirements_not_fulfilled.equals("[]");
		type = "assignment".equalsIgnoreCase(text(p.get("type"))) ? RequestType.ASSIGNMENT : RequestType.OTHER;
		action = "delete".equalsIgnoreCase(text(p.get("action"))) ? Role.Action.DELETE : Role.Action.ADD;
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return "{rolerequestid=" + rolerequestid + ", role=" + roleglobaluniqueid + ", target=" + targetglobaluniqueid + ", action=" + action + ", type="
				+ type + ", requirements_not_fulfilled=" + requirements_not_fulfilled + "}";
	}
}
