// Stands in for the Camunda plugin's CamundaAction: the calls the gadgets make on Camunda (deploy a process, list
// process instances, read a definition, variables, tasks and identity links), done on the engine of the session.
// A call the engine refuses (unknown id, bad BPMN) gives an unsuccessful response, like an error status from REST.
package de.melvinia.plugin.camunda;

import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.IdentityLink;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.engine.variable.VariableMap;
import org.camunda.bpm.engine.variable.value.TypedValue;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CamundaAction {

	private static final Logger log = LogManager.getLogger(CamundaAction.class);

	private interface Call {
		XML run(ProcessEngine engine) throws Exception;
	}

	private final CamundaSession session;

	public CamundaAction(CamundaSession session) {
		this.session = session;
	}

	private CamundaResponse call(String name, Call call) throws CamundaException {
		ProcessEngine engine = session.engine();
		try {
			return new CamundaResponse(true, call.run(engine));
		} catch (Exception e) {
			log.error("CamundaAction()..." + name + " failed: " + e.getMessage());
			XML error = new XML("response");
			error.appendNode("message", String.valueOf(e.getMessage()));
			return new CamundaResponse(false, error);
		}
	}

	private static XML object(String name, String... fieldsAndValues) {
		XML xml = new XML(name);
		for (int i = 0; i < fieldsAndValues.length; i += 2) xml.appendNode(fieldsAndValues[i], fieldsAndValues[i + 1] == null ? "" : fieldsAndValues[i + 1]);
		return xml;
	}

	/** deploys the BPMN file (unchanged files are not deployed again) */
	public CamundaResponse deployProcess(File file) throws CamundaException {
		return call("deployProcess", engine -> {
			try (InputStream in = new FileInputStream(file)) {
				Deployment deployment = engine.getRepositoryService().createDeployment().name(file.getName())
						.enableDuplicateFiltering(true).addInputStream(file.getName(), in).deploy();
				XML response = new XML("response");
				response.appendXML(object("deployment", "id", deployment.getId(), "name", deployment.getName()));
				return response;
			}
		});
	}

	/** one page of the process instances, ordered by id: at most pagesize from position firstresult on */
	public CamundaResponse getProcessInstances(int pagesize, int firstresult) throws CamundaException {
		return call("getProcessInstances", engine -> {
			XML response = new XML("response");
			for (ProcessInstance pi : engine.getRuntimeService().createProcessInstanceQuery().orderByProcessInstanceId().asc().listPage(firstresult, pagesize)) {
				response.appendXML(object("processinstance", "id", pi.getId(), "definitionId", pi.getProcessDefinitionId(),
						"businessKey", pi.getBusinessKey(), "ended", String.valueOf(pi.isEnded()), "suspended", String.valueOf(pi.isSuspended())));
			}
			return response;
		});
	}

	public CamundaResponse getProcessDefinition(String processdefinitionid) throws CamundaException {
		return call("getProcessDefinition", engine -> {
			ProcessDefinition pd = engine.getRepositoryService().getProcessDefinition(processdefinitionid);
			XML response = new XML("response");
			response.appendXML(object("processdefinition", "id", pd.getId(), "key", pd.getKey(), "name", pd.getName(),
					"version", String.valueOf(pd.getVersion()), "deploymentId", pd.getDeploymentId(), "resource", pd.getResourceName()));
			return response;
		});
	}

	/** the variables of the instance: one element per variable name with <value> and <type> */
	public CamundaResponse getProcessInstanceVariables(String processinstanceid) throws CamundaException {
		return call("getProcessInstanceVariables", engine -> {
			VariableMap variables = engine.getRuntimeService().getVariablesTyped(processinstanceid);
			XML response = new XML("response");
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				TypedValue typed = variables.getValueTyped(entry.getKey());
				String type = typed.getType() == null ? "Null" : typed.getType().getName();
				response.appendXML(object(entry.getKey(), "value", entry.getValue() == null ? null : String.valueOf(entry.getValue()),
						"type", type.substring(0, 1).toUpperCase() + type.substring(1)));
			}
			return response;
		});
	}

	public CamundaResponse getTasksByInstanceId(String processinstanceid) throws CamundaException {
		return call("getTasksByInstanceId", engine -> {
			XML response = new XML("response");
			for (Task task : engine.getTaskService().createTaskQuery().processInstanceId(processinstanceid).orderByTaskCreateTime().asc().list()) {
				response.appendXML(object("task", "id", task.getId(), "name", task.getName(), "assignee", task.getAssignee(),
						"taskDefinitionKey", task.getTaskDefinitionKey(), "processInstanceId", task.getProcessInstanceId(),
						"processDefinitionId", task.getProcessDefinitionId()));
			}
			return response;
		});
	}

	/** the identity links of the task: <userId>, <groupId> (empty when the link has none) and <type> */
	public CamundaResponse getIdentityLinksByTaskId(String taskid) throws CamundaException {
		return call("getIdentityLinksByTaskId", engine -> {
			XML response = new XML("response");
			for (IdentityLink link : engine.getTaskService().getIdentityLinksForTask(taskid)) {
				response.appendXML(object("identitylink", "userId", link.getUserId(), "groupId", link.getGroupId(), "type", link.getType()));
			}
			return response;
		});
	}
}
