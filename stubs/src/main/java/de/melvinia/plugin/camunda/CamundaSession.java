// Stands in for the Camunda plugin's CamundaSession: a login to the engine of a CamundaSystem, checked by the engine's
// identity service. As in Camunda's first-start setup, while the engine has no user at all the first login creates
// that user and puts it into the group camunda-admin.
package de.melvinia.plugin.camunda;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.User;

public class CamundaSession {

	private final ProcessEngine engine;
	private final boolean authenticated;

	public CamundaSession(CamundaSystem system, String username, String password) throws CamundaException {
		this.engine = system.engine();
		IdentityService identity = engine.getIdentityService();
		synchronized (CamundaSession.class) {
			if (username != null && password != null && !password.isEmpty() && identity.createUserQuery().count() == 0) {
				User user = identity.newUser(username);
				user.setPassword(password);
				identity.saveUser(user);
				if (identity.createGroupQuery().groupId("camunda-admin").count() == 0) {
					Group group = identity.newGroup("camunda-admin");
					group.setName("camunda BPM Administrators");
					group.setType("SYSTEM");
					identity.saveGroup(group);
				}
				identity.createMembership(username, "camunda-admin");
			}
		}
		this.authenticated = username != null && password != null && identity.checkPassword(username, password);
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	ProcessEngine engine() throws CamundaException {
		if (!authenticated) throw new CamundaException("ERROR_CAMUNDA_NOT_AUTHENTICATED");
		return engine;
	}
}
