// Stands in for the event handling of the system database server: when a ProcessInstance node is
// created, changed or deleted, a (:ProcessInstanceHistoryEvent) node is written in the same
// transaction with the node's properties, eventtype create_node|modify_node|delete_node, eventname
// ProcessInstance and datetime "yyyy-MM-dd HH:mm:ss.SSSZ" (UTC). Transactions whose metadata carry
// SKIP_EVENTHANDLING are left alone.
package de.melvinia.plugin.neo4j;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.event.LabelEntry;
import org.neo4j.graphdb.event.PropertyEntry;
import org.neo4j.graphdb.event.TransactionData;
import org.neo4j.graphdb.event.TransactionEventListenerAdapter;

public class ProcessInstanceHistoryListener extends TransactionEventListenerAdapter<Object> {

	private static final Label PROCESSINSTANCE = Label.label("ProcessInstance");
	private static final Label EVENT = Label.label("ProcessInstanceHistoryEvent");
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");

	@Override
	public Object beforeCommit(TransactionData data, Transaction transaction, GraphDatabaseService databaseService) {
		if (Boolean.TRUE.equals(data.metaData().get("SKIP_EVENTHANDLING"))) return null;
		// the changes are read completely before the events are written, as writing changes them
		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
		List<String> eventtypes = new ArrayList<String>();
		Set<Long> created = new HashSet<Long>();
		for (Node node : data.createdNodes()) {
			if (node.hasLabel(PROCESSINSTANCE)) {
				created.add(node.getId());
				properties.add(node.getAllProperties());
				eventtypes.add("create_node");
			}
		}
		Set<Long> modified = new HashSet<Long>();
		for (PropertyEntry<Node> entry : data.assignedNodeProperties()) {
			Node node = entry.entity();
			if (!created.contains(node.getId()) && node.hasLabel(PROCESSINSTANCE) && modified.add(node.getId())) {
				properties.add(node.getAllProperties());
				eventtypes.add("modify_node");
			}
		}
		Set<Long> deleted = new HashSet<Long>();
		for (LabelEntry entry : data.removedLabels()) {
			if (entry.label().equals(PROCESSINSTANCE) && data.isDeleted(entry.node())) deleted.add(entry.node().getId());
		}
		Map<Long, Map<String, Object>> before = new HashMap<Long, Map<String, Object>>();
		for (Long id : deleted) before.put(id, new HashMap<String, Object>());
		for (PropertyEntry<Node> entry : data.removedNodeProperties()) {
			Map<String, Object> values = before.get(entry.entity().getId());
			if (values != null) values.put(entry.key(), entry.previouslyCommittedValue());
		}
		for (Map<String, Object> values : before.values()) {
			properties.add(values);
			eventtypes.add("delete_node");
		}
		String datetime = ZonedDateTime.now(ZoneOffset.UTC).format(FORMAT);
		for (int i = 0; i < properties.size(); i++) write(transaction, properties.get(i), eventtypes.get(i), datetime);
		return null;
	}

	private static void write(Transaction transaction, Map<String, Object> properties, String eventtype, String datetime) {
		Node event = transaction.createNode(EVENT);
		properties.forEach(event::setProperty);
		event.setProperty("eventtype", eventtype);
		event.setProperty("eventname", "ProcessInstance");
		event.setProperty("datetime", datetime);
	}
}
