// Stands in for the system plugin's DACEventEngine: the event engine's node (:EventEngine {engineid,
// bootstrapservers}) of the system, and the Kafka topic listeners of a gadget on it.
package de.melvinia.plugin.daccord;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.melvinia.plugin.kafka.KafkaConsumerTask;

public class DACEventEngine extends DACComponent {

	private static final Logger log = LogManager.getLogger(DACEventEngine.class);

	private final List<Object[]> listeners = new ArrayList<Object[]>();

	/** engineid: the engine's id or its url */
	public DACEventEngine(DACSession dacsession, String engineid) {
		this(dacsession, engineid, null);
	}

	public DACEventEngine(DACSession dacsession, String engineid, String version) {
		super(dacsession, "EventEngine", "engineid", engineid, version);
	}

	public void addTopicListener(String topic, KafkaConsumerTask task, String groupid) {
		listeners.add(new Object[] { topic, task, groupid });
	}

	/** every added task listens to its topic on the engine's Kafka (bootstrapservers of the node, else the task's default) */
	public void startListeningAll() {
		for (Object[] l : listeners) {
			log.info("startListeningAll()...listening to topic " + l[0] + " as group " + l[2]);
			((KafkaConsumerTask) l[1]).listen(get("bootstrapservers"), (String) l[0], (String) l[2]);
		}
	}
}
