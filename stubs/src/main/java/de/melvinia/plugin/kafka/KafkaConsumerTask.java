// Stands in for the Kafka plugin's KafkaConsumerTask: base of the gadgets' topic consumers. listen() polls one topic
// through kafka-clients on its own thread and hands each record, read as an EventCollectionDTO (JSON), to execute().
package de.melvinia.plugin.kafka;

import de.melvinia.gadget.Gadget;
import de.melvinia.plugin.daccordevent.EventCollectionDTO;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class KafkaConsumerTask {

	private static final Logger log = LogManager.getLogger(KafkaConsumerTask.class);

	/** where the broker address is looked up when the caller gives none (system property, then environment) */
	public static final String BOOTSTRAP_PROPERTY = "kafka.bootstrap.servers";
	public static final String BOOTSTRAP_ENV = "KAFKA_BOOTSTRAP_SERVERS";

	private final Map<String, Object> data = new ConcurrentHashMap<>();
	private volatile KafkaConsumer<String, String> consumer;
	private volatile Thread thread;

	/** handles one batch of events; called once per record */
	public abstract void execute(Object events);

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	/**
	 * Starts polling the topic as member of the consumer group; does nothing if this task already listens.
	 * bootstrapservers null or blank: the gadget's config (section kafka, parameter bootstrapservers), then the system
	 * property kafka.bootstrap.servers, then the environment variable KAFKA_BOOTSTRAP_SERVERS, then localhost:9092.
	 */
	public synchronized void listen(String bootstrapservers, String topic, String groupid) {
		if (thread != null) return;
		Properties props = new Properties();
		props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, resolveBootstrapServers(bootstrapservers));
		props.put(ConsumerConfig.GROUP_ID_CONFIG, groupid);
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		consumer = new KafkaConsumer<>(props);
		consumer.subscribe(List.of(topic));
		thread = new Thread(() -> poll(topic), "KafkaConsumerTask-" + topic + "-" + getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	/** stops polling and closes the consumer */
	public synchronized void stop() {
		Thread t = thread;
		if (t == null) return;
		consumer.wakeup();
		try {
			t.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
	}

	public static String resolveBootstrapServers(String bootstrapservers) {
		if (bootstrapservers != null && !bootstrapservers.isBlank()) return bootstrapservers;
		String value = Gadget.gdConfig == null ? null : Gadget.gdConfig.getParameter("bootstrapservers", "kafka");
		if (value == null || value.isBlank()) value = System.getProperty(BOOTSTRAP_PROPERTY);
		if (value == null || value.isBlank()) value = System.getenv(BOOTSTRAP_ENV);
		return (value == null || value.isBlank()) ? "localhost:9092" : value;
	}

	private void poll(String topic) {
		KafkaConsumer<String, String> c = consumer;
		try {
			while (true) {
				for (ConsumerRecord<String, String> record : c.poll(Duration.ofMillis(500))) {
					handle(topic, record.value());
				}
				c.commitSync();
			}
		} catch (WakeupException e) {
			log.info("KafkaConsumerTask()...stopped listening to topic {}", topic);
		} catch (Exception e) {
			log.error("KafkaConsumerTask()...polling topic " + topic + " failed", e);
		} finally {
			c.close();
		}
	}

	// one bad record is logged and skipped, the following ones are still handled
	private void handle(String topic, String value) {
		try {
			execute(value == null ? null : EventCollectionDTO.fromJson(value));
		} catch (Exception e) {
			log.error("KafkaConsumerTask()...error handling a record of topic " + topic, e);
		}
	}
}
