// Stands in for the system plugin's DACWorkflowEngine: the workflow engine's node
// (:WorkflowEngine {engineid, type, camundaurl}) of the system with its version and configuration.
package de.melvinia.plugin.daccord;

public class DACWorkflowEngine extends DACComponent {

	public DACWorkflowEngine(DACSession dacsession, String engineid, String version) {
		super(dacsession, "WorkflowEngine", "engineid", engineid, version);
	}

	public String id() {
		return id;
	}

	public String type() {
		return get("type");
	}

	public Boolean isTypeCamunda() {
		return "DACCORD_CAMUNDA".equals(type());
	}

	public String camundaurl() {
		return get("camundaurl");
	}
}
