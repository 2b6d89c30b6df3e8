package de.melvinia.plugin.camunda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class CamundaActionTest {

	private static final String BPMN = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' xmlns:camunda='http://camunda.org/schema/1.0/bpmn' targetNamespace='t'>"
			+ "<process id='approval' name='Approval' isExecutable='true'><startEvent id='start'/>"
			+ "<sequenceFlow id='f1' sourceRef='start' targetRef='approve'/>"
			+ "<userTask id='approve' camunda:assignee='jdoe' camunda:candidateGroups='managers'/>"
			+ "<sequenceFlow id='f2' sourceRef='approve' targetRef='end'/><endEvent id='end'/></process></definitions>";

	@Test
	void deploysAndReadsProcessesOnTheEngineOfTheUrl() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "camunda").toFile();
		System.setProperty("camunda.h2.dir", dir.getAbsolutePath());
		File bpmn = new File(dir, "CREATE_approval_v222.bpmn");
		Files.writeString(bpmn.toPath(), BPMN);
		CamundaSystem system = new CamundaSystem("http://localhost:8080/engine-rest");

		CamundaSession session = new CamundaSession(system, "admin", "pw");
		assertTrue(session.isAuthenticated());
		assertFalse(new CamundaSession(system, "admin", "wrong").isAuthenticated());
		assertThrows(CamundaException.class, () -> new CamundaAction(new CamundaSession(system, "admin", "wrong")).deployProcess(bpmn));

		CamundaAction action = new CamundaAction(session);
		assertTrue(action.deployProcess(bpmn).wasSuccess());
		String instanceid = session.engine().getRuntimeService()
				.startProcessInstanceByKey("approval", Map.of("processid", "approval", "workflowengineid", "5")).getId();

		XML instances = action.getProcessInstances(10, 0).getXML();
		Element instance = instances.getChildren().next();
		assertEquals(instanceid, instance.element("id").getStringValue());
		assertFalse(action.getProcessInstances(10, 10).getXML().hasNodes());

		CamundaResponse definition = action.getProcessDefinition(instance.element("definitionId").getStringValue());
		assertEquals("Approval", definition.getXML().getFirstChild().getElement().element("name").getStringValue());
		assertFalse(action.getProcessDefinition("nope").wasSuccess());

		Element variables = action.getProcessInstanceVariables(instanceid).getXML().getElement();
		assertEquals("5", variables.element("workflowengineid").element("value").getStringValue());

		Element task = action.getTasksByInstanceId(instanceid).getXML().getFirstChild().getElement();
		assertEquals("approve", task.element("taskDefinitionKey").getStringValue());
		int assignees = 0;
		int candidates = 0;
		for (Element link : action.getIdentityLinksByTaskId(task.element("id").getStringValue()).getXML().getElement().elements()) {
			if (link.element("type").getStringValue().equals("assignee") && link.element("userId").getStringValue().equals("jdoe")) assignees++;
			if (link.element("type").getStringValue().equals("candidate") && link.element("groupId").getStringValue().equals("managers")) candidates++;
		}
		assertEquals(1, assignees);
		assertEquals(1, candidates);
	}
}
