// Stands in for the event handling of the system database server that publishes graph changes to Kafka. Before a
// transaction without SKIP_EVENTHANDLING commits while (:SystemDatabase).eventhandlingenabled is true, each created,
// changed or deleted node or relation whose label or type an enabled (:Stream)-[:LISTENS_FOR]->(:Node {name}) selects
// becomes an EventDTO in that stream's EventCollectionDTO; when the Node has (:Property {name, events}) nodes, only
// those properties and change kinds (add;modify;delete) are carried, and a change with none of them is left out.
// The system database names no topic per stream, so a collection goes to each (:Topic) whose name ends in "-" or "."
// and the lower-case label (roles-person, governance.person) -- for relations the type or a source or target label.
// After the commit the records are sent on a thread of their own to the bootstrapservers of the (:EventEngine) node,
// else to the address KafkaConsumerTask falls back to; an unreachable broker is logged and the records dropped.
package de.melvinia.plugin.neo4j;

import java.lang.reflect.Array;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.event.LabelEntry;
import org.neo4j.graphdb.event.PropertyEntry;
import org.neo4j.graphdb.event.TransactionData;
import org.neo4j.graphdb.event.TransactionEventListenerAdapter;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.EventDTO.EntityType;
import de.melvinia.plugin.daccordevent.EventDTO.EventType;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;

public class GraphEventPublisher extends TransactionEventListenerAdapter<GraphEventPublisher.Outbox> {

	private static final Logger log = LogManager.getLogger(GraphEventPublisher.class);
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");
	private static final String STREAMS = "MATCH (d:SystemDatabase) WHERE toBoolean(d.eventhandlingenabled) "
			+ "MATCH (s:Stream)-[:LISTENS_FOR]->(n:Node) WHERE toBoolean(s.enabled) AND n.name IN $names "
			+ "RETURN DISTINCT s.streamid AS streamid, s.name AS streamname, n.name AS name, [(n)-[:HAS]->(p:Property) | [p.name, p.events]] AS properties";
	private static final String TOPICS = "MATCH (t:Topic) WHERE t.topic IS NOT NULL RETURN DISTINCT t.topic AS topic";
	private static final String BROKER = "MATCH (e:EventEngine) WHERE e.bootstrapservers IS NOT NULL RETURN e.bootstrapservers AS b LIMIT 1";

	/** what a committed transaction sends: the broker address and (topic, JSON) records */
	record Outbox(String bootstrapservers, List<String[]> records) {
	}

	/** one change of a node or relation as read before the commit */
	private record Change(EntityType entity, EventType type, Set<String> names, String[] source, Set<String> sourcelabels,
			String[] target, Set<String> targetlabels, List<PropertyEventDTO> properties) {
	}

	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GraphEventPublisher");
		t.setDaemon(true);
		return t;
	});
	// used on the sender thread only
	private KafkaProducer<String, String> producer;
	private String producerservers;

	@Override
	public Outbox beforeCommit(TransactionData data, Transaction transaction, GraphDatabaseService databaseService) {
		if (Boolean.TRUE.equals(data.metaData().get("SKIP_EVENTHANDLING"))) return null;
		// the event handling must not make the change itself fail
		try {
			return outbox(data, transaction);
		} catch (RuntimeException e) {
			log.error("beforeCommit()...events of a transaction dropped", e);
			return null;
		}
	}

	private static Outbox outbox(TransactionData data, Transaction transaction) {
		List<Change> changes = changes(data);
		if (changes.isEmpty()) return null;
		Set<String> names = new HashSet<String>();
		for (Change c : changes) names.addAll(c.names());
		// streamid -> name -> selected properties ([name, events]); stream names beside
		Map<String, Map<String, List<List<String>>>> streams = new LinkedHashMap<String, Map<String, List<List<String>>>>();
		Map<String, String> streamnames = new HashMap<String, String>();
		try (Result result = transaction.execute(STREAMS, Map.of("names", new ArrayList<String>(names)))) {
			while (result.hasNext()) {
				Map<String, Object> row = result.next();
				String streamid = String.valueOf(row.get("streamid"));
				streamnames.put(streamid, (String) row.get("streamname"));
				List<List<String>> properties = new ArrayList<List<String>>();
				for (Object p : (List<?>) row.get("properties")) properties.add(strings((List<?>) p));
				streams.computeIfAbsent(streamid, k -> new HashMap<String, List<List<String>>>()).put((String) row.get("name"), properties);
			}
		}
		if (streams.isEmpty()) return null;
		List<String> topics = new ArrayList<String>();
		try (Result result = transaction.execute(TOPICS)) {
			result.forEachRemaining(row -> topics.add(String.valueOf(row.get("topic"))));
		}
		String bootstrapservers = null;
		try (Result result = transaction.execute(BROKER)) {
			if (result.hasNext()) bootstrapservers = String.valueOf(result.next().get("b"));
		}
		String datetime = ZonedDateTime.now(ZoneOffset.UTC).format(FORMAT);
		List<String[]> records = new ArrayList<String[]>();
		for (Map.Entry<String, Map<String, List<List<String>>>> stream : streams.entrySet()) {
			Map<String, EventCollectionDTO> collections = new LinkedHashMap<String, EventCollectionDTO>();
			for (Change c : changes) {
				String name = c.names().stream().filter(stream.getValue()::containsKey).findFirst().orElse(null);
				if (name == null) continue;
				EventDTO event = event(c, name, stream.getValue().get(name), datetime);
				if (event == null) continue;
				Set<String> routes = new HashSet<String>(c.names());
				routes.addAll(c.sourcelabels());
				routes.addAll(c.targetlabels());
				for (String topic : topics) {
					if (routes.stream().anyMatch(r -> topic.endsWith("-" + r.toLowerCase()) || topic.endsWith("." + r.toLowerCase()))) {
						collections.computeIfAbsent(topic, k -> new EventCollectionDTO(stream.getKey(), streamnames.get(stream.getKey()))).addEvent(event);
					}
				}
			}
			collections.forEach((topic, collection) -> records.add(new String[] { topic, collection.toJson() }));
		}
		return records.isEmpty() ? null : new Outbox(bootstrapservers, records);
	}

	@Override
	public void afterCommit(TransactionData data, Outbox outbox, GraphDatabaseService databaseService) {
		if (outbox != null) sender.execute(() -> send(outbox));
	}

	private void send(Outbox outbox) {
		String servers = KafkaConsumerTask.resolveBootstrapServers(outbox.bootstrapservers());
		try {
			if (producer == null || !servers.equals(producerservers)) {
				if (producer != null) producer.close();
				Properties props = new Properties();
				props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
				props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
				props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
				props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 2000);
				props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 5000);
				props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 10000);
				producer = new KafkaProducer<String, String>(props);
				producerservers = servers;
			}
			for (String[] record : outbox.records()) {
				producer.send(new ProducerRecord<String, String>(record[0], record[1]), (metadata, e) -> {
					if (e != null) log.warn("send()...event record for topic " + record[0] + " dropped: " + e.getMessage());
				});
			}
		} catch (Exception e) {
			log.warn("send()...broker " + servers + " not reachable, " + outbox.records().size() + " event records dropped: " + e.getMessage());
		}
	}

	/** the event of a change for the stream's name, carrying the selected properties; null when a modification carries none */
	private static EventDTO event(Change c, String name, List<List<String>> selected, String datetime) {
		EventDTO event = new EventDTO(UUID.randomUUID().toString(), name, c.entity(), c.type(), datetime)
				.setSourcenode(c.source()[0], c.source()[1], c.sourcelabels());
		if (c.entity() == EntityType.RELATION) event.setTargetnode(c.target()[0], c.target()[1], c.targetlabels());
		for (PropertyEventDTO p : c.properties()) {
			String kind = p.getOldvalue() == null ? "add" : p.getNewvalue() == null ? "delete" : "modify";
			if (selected.isEmpty() || selected.stream().anyMatch(s -> p.getPropertyname().equals(s.get(0))
					&& (s.get(1) == null || List.of(s.get(1).split(";")).contains(kind)))) {
				event.addPropertyEvent(p);
			}
		}
		boolean modify = c.type() == EventType.MODIFY_NODE || c.type() == EventType.MODIFY_RELATION;
		return modify && event.getPropertyEvents().isEmpty() ? null : event;
	}

	/** the changes of the transaction; deleted nodes are known by their removed labels and properties */
	private static List<Change> changes(TransactionData data) {
		Map<String, List<PropertyEventDTO>> properties = new HashMap<String, List<PropertyEventDTO>>();
		Map<String, Map<String, Object>> removed = new HashMap<String, Map<String, Object>>();
		for (PropertyEntry<Node> e : data.assignedNodeProperties()) assigned(properties, e);
		for (PropertyEntry<Relationship> e : data.assignedRelationshipProperties()) assigned(properties, e);
		for (PropertyEntry<Node> e : data.removedNodeProperties()) removed(properties, removed, e);
		for (PropertyEntry<Relationship> e : data.removedRelationshipProperties()) removed(properties, removed, e);
		Map<String, Set<String>> deletedlabels = new HashMap<String, Set<String>>();
		for (LabelEntry e : data.removedLabels()) {
			if (data.isDeleted(e.node())) deletedlabels.computeIfAbsent(e.node().getElementId(), k -> new LinkedHashSet<String>()).add(e.label().name());
		}
		List<Change> changes = new ArrayList<Change>();
		Set<String> done = new HashSet<String>();
		for (Node n : data.createdNodes()) {
			if (data.isDeleted(n) || !done.add(n.getElementId())) continue;
			changes.add(node(EventType.CREATE_NODE, labels(n), n.getAllProperties(), properties.get(n.getElementId())));
		}
		for (Node n : data.deletedNodes()) {
			if (!done.add(n.getElementId())) continue;
			changes.add(node(EventType.DELETE_NODE, deletedlabels.getOrDefault(n.getElementId(), Set.of()),
					removed.getOrDefault(n.getElementId(), Map.of()), properties.get(n.getElementId())));
		}
		for (PropertyEntry<Node> e : data.assignedNodeProperties()) modified(data, changes, done, properties, e.entity());
		for (PropertyEntry<Node> e : data.removedNodeProperties()) modified(data, changes, done, properties, e.entity());
		for (Relationship r : data.createdRelationships()) {
			if (!data.isDeleted(r) && done.add(r.getElementId())) changes.add(relation(data, EventType.CREATE_RELATION, r, deletedlabels, removed, properties));
		}
		for (Relationship r : data.deletedRelationships()) {
			if (done.add(r.getElementId())) changes.add(relation(data, EventType.DELETE_RELATION, r, deletedlabels, removed, properties));
		}
		for (PropertyEntry<Relationship> e : data.assignedRelationshipProperties()) {
			if (done.add(e.entity().getElementId())) changes.add(relation(data, EventType.MODIFY_RELATION, e.entity(), deletedlabels, removed, properties));
		}
		for (PropertyEntry<Relationship> e : data.removedRelationshipProperties()) {
			if (done.add(e.entity().getElementId())) changes.add(relation(data, EventType.MODIFY_RELATION, e.entity(), deletedlabels, removed, properties));
		}
		return changes;
	}

	private static void assigned(Map<String, List<PropertyEventDTO>> properties, PropertyEntry<? extends Entity> e) {
		String old = string(e.previouslyCommittedValue());
		String value = string(e.value());
		if (!Objects.equals(old, value)) properties.computeIfAbsent(e.entity().getElementId(), k -> new ArrayList<PropertyEventDTO>()).add(new PropertyEventDTO(e.key(), old, value));
	}

	private static void removed(Map<String, List<PropertyEventDTO>> properties, Map<String, Map<String, Object>> removed, PropertyEntry<? extends Entity> e) {
		removed.computeIfAbsent(e.entity().getElementId(), k -> new HashMap<String, Object>()).put(e.key(), e.previouslyCommittedValue());
		properties.computeIfAbsent(e.entity().getElementId(), k -> new ArrayList<PropertyEventDTO>()).add(new PropertyEventDTO(e.key(), string(e.previouslyCommittedValue()), null));
	}

	private static void modified(TransactionData data, List<Change> changes, Set<String> done, Map<String, List<PropertyEventDTO>> properties, Node n) {
		if (data.isDeleted(n) || !done.add(n.getElementId())) return;
		changes.add(node(EventType.MODIFY_NODE, labels(n), n.getAllProperties(), properties.get(n.getElementId())));
	}

	private static Change node(EventType type, Set<String> labels, Map<String, Object> values, List<PropertyEventDTO> properties) {
		return new Change(EntityType.NODE, type, labels, identity(labels, values), labels, null, Set.of(),
				properties == null ? List.of() : properties);
	}

	private static Change relation(TransactionData data, EventType type, Relationship r, Map<String, Set<String>> deletedlabels,
			Map<String, Map<String, Object>> removed, Map<String, List<PropertyEventDTO>> properties) {
		Node start = r.getStartNode();
		Node end = r.getEndNode();
		Set<String> sourcelabels = data.isDeleted(start) ? deletedlabels.getOrDefault(start.getElementId(), Set.of()) : labels(start);
		Set<String> targetlabels = data.isDeleted(end) ? deletedlabels.getOrDefault(end.getElementId(), Set.of()) : labels(end);
		String[] source = identity(sourcelabels, data.isDeleted(start) ? removed.getOrDefault(start.getElementId(), Map.of()) : start.getAllProperties());
		String[] target = identity(targetlabels, data.isDeleted(end) ? removed.getOrDefault(end.getElementId(), Map.of()) : end.getAllProperties());
		List<PropertyEventDTO> p = properties.get(r.getElementId());
		return new Change(EntityType.RELATION, type, Set.of(r.getType().name()), source, sourcelabels, target, targetlabels, p == null ? List.of() : p);
	}

	private static Set<String> labels(Node n) {
		Set<String> labels = new LinkedHashSet<String>();
		for (Label l : n.getLabels()) labels.add(l.name());
		return labels;
	}

	/** uniqueid (globaluniqueid, else the id property named after the first label, else uniqueid) and name of a node */
	private static String[] identity(Set<String> labels, Map<String, Object> values) {
		Object uniqueid = values.get("globaluniqueid");
		if (uniqueid == null && !labels.isEmpty()) uniqueid = values.get(labels.iterator().next().toLowerCase() + "id");
		if (uniqueid == null) uniqueid = values.get("uniqueid");
		return new String[] { string(uniqueid), string(values.get("name")) };
	}

	private static List<String> strings(List<?> values) {
		List<String> strings = new ArrayList<String>();
		for (Object v : values) strings.add(string(v));
		return strings;
	}

	private static String string(Object value) {
		if (value == null || !value.getClass().isArray()) return value == null ? null : String.valueOf(value);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < Array.getLength(value); i++) items.add(String.valueOf(Array.get(value, i)));
		return items.toString();
	}
}
