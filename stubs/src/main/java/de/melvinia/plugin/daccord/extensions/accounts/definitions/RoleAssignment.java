// Stands in for the system accounts extension's RoleAssignment: one HAS_ROLE relation to add or remove between a
// target node and a role, from a granted RoleRequest or from the evaluation of an automatic role.
package de.melvinia.plugin.daccord.extensions.accounts.definitions;

public class RoleAssignment {

	public final String roleglobaluniqueid;
	public final Role.Action action;
	public final String assignment_type;
	public final String effective_from;
	public final String effective_until;

	public RoleAssignment(String roleglobaluniqueid, Role.Action action, String assignment_type) {
		this.roleglobaluniqueid = roleglobaluniqueid;
		this.action = action;
		this.assignment_type = assignment_type;
		this.effective_from = null;
		this.effective_until = null;
	}

	public RoleAssignment(RoleRequest request) {
		this.roleglobaluniqueid = request.roleglobaluniqueid;
		this.action = request.action;
		this.assignment_type = request.assignment_type == null ? "manual" : request.assignment_type;
		this.effective_from = request.add_effective_from;
		this.effective_until = request.add_effective_until;
	}
}
