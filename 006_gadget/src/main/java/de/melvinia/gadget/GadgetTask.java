/*
 * Template for gadget tasks: run (inherited) calls executeTask, which runs the pre-execution hook,
 * parameter validation, the subclass's performTask and the post-execution hook in that fixed
 * order. An exception from any step stops the later steps. User id and parameters are kept for the
 * task's life and added to its XML form.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.util.HashMap;
import java.util.Map;

public abstract class GadgetTask extends GadgetTaskRunnable
{

	protected final String userId;
	protected final Map<String, Object> parameters;
	protected final String taskTypeName;

	public GadgetTask()
	{
		this.userId = null;
		this.parameters = new HashMap<>();
		this.taskTypeName = this.getClass().getSimpleName();
	}

	/**
	 * Konstruktor für GadgetTask
	 * 
	 * @param userId Die ID des Benutzers, der die Task startet
	 * @param parameters Parameter für die Task-Ausführung
	 */
	public GadgetTask(String userId, Map<String, Object> parameters)
	{
		this.userId = userId;
		// A null map is replaced by an empty one, so subclasses can read parameters without a null
		// check.
		this.parameters = parameters != null ? parameters : new HashMap<>();
		this.taskTypeName = this.getClass().getSimpleName();
	}

	/**
	 * Final so subclasses cannot change the order; validation runs after the pre-execution hook,
	 * so the hook may still adjust parameters.
	 */
	@Override
	protected final void executeTask() throws Exception
	{
		performPreExecution();
		validateParameters();
		performTask();
		performPostExecution();
	}

	protected void validateParameters() throws Exception
	{
	}

	protected abstract void performTask() throws Exception;

	protected void performPreExecution() throws Exception
	{
	}

	protected void performPostExecution() throws Exception
	{
	}

	// Getter

	public String getUserId()
	{
		return userId;
	}

	public Map<String, Object> getParameters()
	{
		// Returns a copy, so callers cannot change the parameters the task itself sees.
		return new HashMap<>(parameters);
	}

	public String getTaskTypeName()
	{
		return taskTypeName;
	}

	@Override
	public XML toXML()
	{
		XML xml = super.toXML();
		xml.appendNode("taskType", taskTypeName);
		// The userId node is omitted for tasks built with the no-argument constructor.
		if (userId != null)
		{
			xml.appendNode("userId", userId);
		}
		return xml;
	}
}
