// Stands in for the event library's PropertyEventDTO: one changed property (name, old and new value) of a graph change
// event, of type MODIFY_PROPERTY.
package de.melvinia.plugin.daccordevent;

public class PropertyEventDTO {

	private EventDTO.EventType type = EventDTO.EventType.MODIFY_PROPERTY;
	private String propertyname;
	private String oldvalue;
	private String newvalue;

	/** for gson: keeps the type when the JSON leaves it out */
	private PropertyEventDTO() {
	}

	public PropertyEventDTO(String propertyname, String oldvalue, String newvalue) {
		this.propertyname = propertyname;
		this.oldvalue = oldvalue;
		this.newvalue = newvalue;
	}

	public EventDTO.EventType getType() { return type; }

	public String getPropertyname() { return propertyname; }

	public String getOldvalue() { return oldvalue; }

	public String getNewvalue() { return newvalue; }
}
