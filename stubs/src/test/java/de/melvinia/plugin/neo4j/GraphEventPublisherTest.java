package de.melvinia.plugin.neo4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.kafka.LocalKafkaBroker;

class GraphEventPublisherTest {

	@Test
	void changesOfAStreamsLabelReachItsTopic() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "events").toFile();
		String broker = LocalKafkaBroker.start(0, new File(dir, "kafka"));
		System.setProperty("kafka.bootstrap.servers", broker);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(new File(dir, "neo4j"), port);
		Graph graph = new Graph("localhost", String.valueOf(port), "neo4j", "unused");
		Properties props = new Properties();
		props.put("bootstrap.servers", broker);
		props.put("group.id", "test");
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", StringDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
			graph.execute("CREATE (:Stream {streamid: '991', name: 'Widgets', enabled: 'true'})-[:LISTENS_FOR]->(:Node {name: 'Widget'})"
					+ "-[:HAS]->(:Property {name: 'color', events: 'add;modify;delete'}), (:Topic {topic: 'test-widget'})");
			// skipped, then created, then a change of a property the stream does not select, then one it selects
			graph.execute("CREATE (:Widget {globaluniqueid: 'w0', color: 'blue'})", new Metadata("SKIP_EVENTHANDLING"));
			graph.execute("CREATE (:Widget {globaluniqueid: 'w1', name: 'One', color: 'red', size: '3'})");
			graph.execute("MATCH (w:Widget {globaluniqueid: 'w1'}) SET w.size = '4'");
			graph.execute("MATCH (w:Widget {globaluniqueid: 'w1'}) SET w.color = 'green'");

			consumer.subscribe(List.of("test-widget"));
			List<EventDTO> events = new ArrayList<>();
			long end = System.currentTimeMillis() + 30000;
			while (events.size() < 2 && System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
					EventCollectionDTO collection = EventCollectionDTO.fromJson(record.value());
					assertEquals("991", collection.getStreamid());
					events.addAll(collection.getEvents());
				}
			}
			assertEquals(2, events.size());
			EventDTO created = events.get(0);
			assertEquals(EventDTO.EventType.CREATE_NODE, created.getType());
			assertEquals("w1", created.getSourcenodeUniqueid());
			assertEquals("One", created.getSourcenodeName());
			assertEquals(List.of("Widget"), new ArrayList<>(created.getLabels()));
			assertEquals("red", created.getPropertyMap().get("color"));
			assertNull(created.getPropertyEvent("size"));
			EventDTO modified = events.get(1);
			assertEquals(EventDTO.EventType.MODIFY_NODE, modified.getType());
			assertEquals("red", modified.getPropertyEvent("color").getOldvalue());
			assertEquals("green", modified.getPropertyEvent("color").getNewvalue());
		} finally {
			graph.destroy();
			EmbeddedNeo4j.stop();
			LocalKafkaBroker.stop();
			System.clearProperty("kafka.bootstrap.servers");
		}
	}
}
