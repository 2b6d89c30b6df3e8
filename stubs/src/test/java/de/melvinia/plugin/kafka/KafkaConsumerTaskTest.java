package de.melvinia.plugin.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class KafkaConsumerTaskTest {

	static class RecordingTask extends KafkaConsumerTask {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

		@Override
		public void execute(Object events) {
			received.add(events);
		}
	}

	@Test
	void taskReceivesTheEventsPublishedToItsTopic() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "kafka").toFile();
		String bootstrap = LocalKafkaBroker.start(0, dir);
		RecordingTask task = new RecordingTask();
		try {
			EventCollectionDTO sent = new EventCollectionDTO("10", "personstream")
					.addEvent(new EventDTO("e1", "Person", EventDTO.EntityType.NODE, EventDTO.EventType.MODIFY_NODE, "2026-01-01T10:00:00")
							.setSourcenode("p1", "Doe", Set.of("Person"))
							.addPropertyEvent(new PropertyEventDTO("status", "inactive", "active")))
					.addEvent(new EventDTO("e2", "HAS_ROLE", EventDTO.EntityType.RELATION, EventDTO.EventType.CREATE_RELATION, "2026-01-01T10:00:01")
							.setSourcenode("p1", "Doe", Set.of("Person")).setTargetnode("r1", "Buyer", Set.of("Role")));
			Properties props = new Properties();
			props.put("bootstrap.servers", bootstrap);
			props.put("key.serializer", StringSerializer.class.getName());
			props.put("value.serializer", StringSerializer.class.getName());
			try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
				producer.send(new ProducerRecord<>("persons", "k", sent.toJson())).get(30, TimeUnit.SECONDS);
				producer.send(new ProducerRecord<>("persons", "k", "no json")).get(30, TimeUnit.SECONDS);
				producer.send(new ProducerRecord<>("persons", "k", "{\"streamid\":\"11\",\"events\":[{\"eventname\":\"Role\",\"type\":\"DELETE_NODE\"}]}")).get(30, TimeUnit.SECONDS);
			}
			task.listen(bootstrap, "persons", "test-group");

			EventCollectionDTO got = (EventCollectionDTO) task.received.poll(60, TimeUnit.SECONDS);
			assertNotNull(got, "no record received");
			assertEquals("personstream", got.getStreamname());
			Map<String, Set<EventDTO>> map = got.getEventMap();
			EventDTO person = map.get("Person").iterator().next();
			assertEquals(EventDTO.EventType.MODIFY_NODE, person.getType());
			assertTrue(person.getSourcenodeLabels().contains("Person"));
			assertEquals("inactive", person.getPropertyEvent("status").getOldvalue());
			assertEquals("active", person.getPropertyMap().get("status"));
			assertNull(person.getPropertyEvent("name"));
			EventDTO relation = map.get("HAS_ROLE").iterator().next();
			assertEquals("r1", relation.getTargetnodeUniqueid());
			assertTrue(relation.getTargetnodeLabels().contains("Role"));

			// the record that is no JSON is skipped; an event missing fields still has empty label sets
			EventCollectionDTO sparse = (EventCollectionDTO) task.received.poll(60, TimeUnit.SECONDS);
			assertNotNull(sparse, "record after a bad one not received");
			EventDTO deleted = sparse.getEvents().get(0);
			assertEquals(EventDTO.EventType.DELETE_NODE, deleted.getType());
			assertTrue(deleted.getSourcenodeLabels().isEmpty());
			assertTrue(deleted.getPropertyNames().isEmpty());
		} finally {
			task.stop();
			LocalKafkaBroker.stop();
		}
	}
}
