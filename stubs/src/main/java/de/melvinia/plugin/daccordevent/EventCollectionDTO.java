// Stands in for the event library's EventCollectionDTO: the batch of graph change events of one stream, the value
// of one record on an event topic, written and read as JSON through gson.
package de.melvinia.plugin.daccordevent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventCollectionDTO {

	private static final Gson GSON = new Gson();

	private String streamid;
	private String streamname;
	private List<EventDTO> events = new ArrayList<>();

	/** for gson: keeps the empty list when the JSON leaves it out */
	private EventCollectionDTO() {
	}

	public EventCollectionDTO(String streamid, String streamname) {
		this.streamid = streamid;
		this.streamname = streamname;
	}

	public static EventCollectionDTO fromJson(String json) {
		return GSON.fromJson(json, EventCollectionDTO.class);
	}

	public String toJson() {
		return GSON.toJson(this);
	}

	public EventCollectionDTO addEvent(EventDTO event) {
		events.add(event);
		return this;
	}

	public String getStreamid() { return streamid; }

	public String getStreamname() { return streamname; }

	public List<EventDTO> getEvents() { return events; }

	/** the events grouped by event name (node label or relation type), in arrival order */
	public Map<String, Set<EventDTO>> getEventMap() {
		Map<String, Set<EventDTO>> map = new LinkedHashMap<>();
		for (EventDTO event : events) map.computeIfAbsent(event.getEventName(), k -> new LinkedHashSet<>()).add(event);
		return map;
	}
}
