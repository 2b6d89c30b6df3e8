// Stands in for the event library's EventDTO: one change of a node or relation in the system graph, as carried
// in JSON (gson) through the event topics.
package de.melvinia.plugin.daccordevent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventDTO {

	public enum EntityType { NODE, RELATION }

	public enum EventType { CREATE_NODE, MODIFY_NODE, DELETE_NODE, CREATE_RELATION, MODIFY_RELATION, DELETE_RELATION, MODIFY_PROPERTY }

	private String eventuniqueid;
	/** label of the node or type of the relation; the collection groups its events by it */
	private String eventname;
	private EntityType entitytype;
	private EventType type;
	private String datetime;
	private Set<String> labels = new LinkedHashSet<>();
	private String sourcenodeuniqueid;
	private String sourcenodename;
	private Set<String> sourcenodelabels = new LinkedHashSet<>();
	private String targetnodeuniqueid;
	private String targetnodename;
	private Set<String> targetnodelabels = new LinkedHashSet<>();
	private List<PropertyEventDTO> propertyevents = new ArrayList<>();
	private transient Map<String, String> propertymap;

	/** for gson: keeps the empty sets and lists of fields the JSON leaves out */
	private EventDTO() {
	}

	public EventDTO(String eventuniqueid, String eventname, EntityType entitytype, EventType type, String datetime) {
		this.eventuniqueid = eventuniqueid;
		this.eventname = eventname;
		this.entitytype = entitytype;
		this.type = type;
		this.datetime = datetime;
	}

	/** sets the source (the node itself for node events); labels may be null */
	public EventDTO setSourcenode(String uniqueid, String name, Set<String> nodelabels) {
		this.sourcenodeuniqueid = uniqueid;
		this.sourcenodename = name;
		if (nodelabels != null) this.sourcenodelabels.addAll(nodelabels);
		if (entitytype == EntityType.NODE && nodelabels != null) this.labels.addAll(nodelabels);
		return this;
	}

	public EventDTO setTargetnode(String uniqueid, String name, Set<String> nodelabels) {
		this.targetnodeuniqueid = uniqueid;
		this.targetnodename = name;
		if (nodelabels != null) this.targetnodelabels.addAll(nodelabels);
		return this;
	}

	public EventDTO addPropertyEvent(PropertyEventDTO propertyevent) {
		propertyevents.add(propertyevent);
		propertymap = null;
		return this;
	}

	public String getEventUniqueid() { return eventuniqueid; }

	public String getEventName() { return eventname; }

	public EntityType getEntityType() { return entitytype; }

	public EventType getType() { return type; }

	public String getDatetime() { return datetime; }

	/** node labels for node events, the relation type for relation events */
	public Set<String> getLabels() {
		if (labels.isEmpty() && entitytype == EntityType.RELATION && eventname != null) labels.add(eventname);
		return labels;
	}

	public String getSourcenodeUniqueid() { return sourcenodeuniqueid; }

	public String getSourcenodeName() { return sourcenodename; }

	public Set<String> getSourcenodeLabels() { return sourcenodelabels; }

	public String getTargetnodeUniqueid() { return targetnodeuniqueid; }

	public String getTargetnodeName() { return targetnodename; }

	public Set<String> getTargetnodeLabels() { return targetnodelabels; }

	public List<PropertyEventDTO> getPropertyEvents() { return propertyevents; }

	/** the change of the named property, or null when the event does not carry it */
	public PropertyEventDTO getPropertyEvent(String propertyname) {
		for (PropertyEventDTO p : propertyevents) {
			if (p.getPropertyname().equals(propertyname)) return p;
		}
		return null;
	}

	public Set<String> getPropertyNames() {
		return new LinkedHashSet<>(getPropertyMap().keySet());
	}

	/** property name to new value; the same map is handed out on every call */
	public Map<String, String> getPropertyMap() {
		if (propertymap == null) {
			propertymap = new LinkedHashMap<>();
			for (PropertyEventDTO p : propertyevents) propertymap.put(p.getPropertyname(), p.getNewvalue());
		}
		return propertymap;
	}
}
