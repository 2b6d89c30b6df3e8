/*
 * Lifecycle states of a gadget task, each paired with a German display name for output.
 */
package de.melvinia.gadget;

public enum GadgetTaskState
{

	CREATED("Erstellt"),
	RUNNING("Läuft"),
	COMPLETED("Abgeschlossen"),
	ERROR("Fehler"),
	CANCELLED("Abgebrochen");
	
	private final String displayName;
	
	
	GadgetTaskState(String displayName)
	{
		this.displayName = displayName;
	}
	

	public String getDisplayName()
	{
		return this.displayName;
	}

}
