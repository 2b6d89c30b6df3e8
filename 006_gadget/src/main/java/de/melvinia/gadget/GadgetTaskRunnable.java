/*
 * Base runnable for gadget tasks: it owns the task id, lifecycle state, progress, message, result
 * and timing, and wraps the subclass's executeTask so that success or failure is recorded instead
 * of thrown. Worker threads write these fields while other threads read them through the getters,
 * which is why the mutable ones are volatile. toJson and toXML produce the same status snapshot in
 * two formats.
 */
package de.melvinia.gadget;

import com.google.gson.JsonObject;

import de.melvinia.plugin.xml.XML;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Java class for running Gadget-Tasks
 *
 */
public abstract class GadgetTaskRunnable implements Runnable 
{
	
	/**
	 * A random UUID per instance, used as the key in GadgetTaskManager's task map.
	 */
	private final String taskId;
	private volatile GadgetTaskState state;
	private volatile String errorMessage;
	private volatile int progress;
	private volatile String currentMessage;
	private volatile Object result;
	/**
	 * Set at construction, not when run starts, so durations include time spent waiting in the
	 * queue.
	 */
	private final LocalDateTime startTime;
	private volatile LocalDateTime endTime;

	
	/**
	 * Konstruktor für eine konkrete Gadget Task.
	 */
	public GadgetTaskRunnable() 
	{
		this.taskId = UUID.randomUUID().toString();
		this.state = GadgetTaskState.CREATED;
		this.progress = 0;
		this.currentMessage = "Task erstellt";
		this.startTime = LocalDateTime.now();
	}
	

	/**
	 * Final so every task goes CREATED to RUNNING to COMPLETED or ERROR; exceptions are recorded,
	 * logged and not rethrown.
	 */
	@Override
	public final void run() 
	{
		try 
		{
			this.state = GadgetTaskState.RUNNING;
			this.currentMessage = "Task gestartet";
			
			this.executeTask();
			
			this.state = GadgetTaskState.COMPLETED;
			this.currentMessage = "Task erfolgreich abgeschlossen";
			// endTime is set on both outcomes, which is what lets the manager's cleanup remove the
			// task later.
			this.endTime = LocalDateTime.now();
			
		} 
		catch (Exception e) 
		{
			this.state = GadgetTaskState.ERROR;
			this.errorMessage = e.getMessage();
			this.currentMessage = "Task fehlgeschlagen: " + e.getMessage();
			this.endTime = LocalDateTime.now();
			
			System.out.println("Task {" + this.taskId + "} failed: {" + e.getMessage() + "}");
		}
	}
	

	/**
	 * Führt die eigentliche Task-Logik aus. Muss in einer konkreten Implementierung
	 * überschrieben werden.
	 */
	protected abstract void executeTask() throws Exception;
	

	/**
	 * Setzt den Fortschritt der Task.
	 * 
	 * @param progress Fortschritt in Prozent (0-100)
	 */
	protected void updateProgress(int progress) 
	{
		// Clamps to 0..100: 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
	}
	

	/**
	 * Setzt den Fortschritt und eine aktuelle Nachricht.
	 * 
	 * @param progress Fortschritt in Prozent (0-100)
	 * @param message Beschreibung des aktuellen Schritts
	 */
	protected void updateProgress(int progress, String message) 
	{
		// Logs the raw value before clamping, so the log can show a number outside 0..100.
		System.out.println("Task {" + this.taskId + "} reached new progress step: " + message + " (" + progress + ")");
		
		this.updateProgress(progress);
		this.currentMessage = message;
	}
	

	/**
	 * Setzt ein Ergebnis für die Task.
	 * 
	 * @param result Das Ergebnis der Task-Ausführung
	 */
	protected void setResult(Object result) 
	{
		this.result = result;
	}
	

	// Getter-Methoden
	
	public String getTaskId() 
	{
		return this.taskId;
	}
	
	
	public GadgetTaskState getState() 
	{
		return this.state;
	}
	
	
	public String getErrorMessage() 
	{
		return this.errorMessage;
	}
	
	
	public int getProgress() 
	{
		return this.progress;
	}
	
	
	public String getCurrentMessage() 
	{
		return this.currentMessage;
	}
	
	
	public Object getResult() 
	{
		return this.result;
	}
	
	
	public LocalDateTime getStartTime() 
	{
		return this.startTime;
	}
	
	
	public LocalDateTime getEndTime() 
	{
		return this.endTime;
	}

	
	public Duration getDuration() 
	{
		// While the task has not ended, the duration runs up to now and keeps growing between
		// calls.
		LocalDateTime end = this.endTime != null ? this.endTime : LocalDateTime.now();
		return Duration.between(this.startTime, end);
	}
	

	/**
	 * Konvertiert die Task-Informationen zu JSON für die Antwort.
	 */
	public JsonObject toJson() 
	{
		JsonObject json = new JsonObject();
		json.addProperty("taskId", this.taskId);
		// Uses the enum constant name such as "RUNNING", not the German display name.
		json.addProperty("state", this.state.toString());
		json.addProperty("progress", this.progress);
		json.addProperty("message", this.currentMessage);
		json.addProperty("startTime", this.startTime.toString());
		
		// endTime and durationSeconds appear only once the task has finished; getSeconds
		// truncates, so 2.9 seconds gives 2.
		if (this.endTime != null) 
		{
			json.addProperty("endTime", this.endTime.toString());
			json.addProperty("durationSeconds", this.getDuration().getSeconds());
		}
		
		if (this.errorMessage != null) 
		{
			json.addProperty("error", this.errorMessage);
		}
		
		return json;
	}
	

	public XML toXML()
	{
		XML xmlTask = new XML("task");
		
		xmlTask.appendNode("taskId", this.taskId);
		xmlTask.appendNode("state", this.state.toString());
		xmlTask.appendNode("progress", String.valueOf(this.progress));
		xmlTask.appendNode("message", this.currentMessage);
		xmlTask.appendNode("startTime", this.startTime.toString());
		
		if (this.endTime != null) 
		{
			xmlTask.appendNode("endTime", this.endTime.toString());
			xmlTask.appendNode("durationSeconds", String.valueOf(this.getDuration().getSeconds()));
		}
		
		if (this.errorMessage != null) 
		{
			xmlTask.appendNode("error", this.errorMessage);
		}
		
		return xmlTask;
	}
	
}
