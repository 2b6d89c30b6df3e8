// Stands in for the external Kafka cluster of the event engine: a single-node KRaft broker (broker and controller in
// one process) from org.apache.kafka:kafka_2.13 on localhost, started by the host when a gadget's config asks for it
// and by the tests that need one.
package de.melvinia.plugin.kafka;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LocalKafkaBroker {

	private static final Logger log = LogManager.getLogger(LocalKafkaBroker.class);

	private static KafkaRaftServer server;
	private static String bootstrapservers;

	private LocalKafkaBroker() {
	}

	/**
	 * Starts the broker on localhost:port (0 = a free port) with its data in dir, formatting dir on first use, and
	 * returns its bootstrap address. A second call returns the address of the running broker.
	 */
	public static synchronized String start(int port, File dir) throws Exception {
		if (server != null) return bootstrapservers;
		int brokerport = port == 0 ? freePort() : port;
		int controllerport = freePort();
		Properties props = new Properties();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("controller.quorum.voters", "1@localhost:" + controllerport);
		props.put("listeners", "PLAINTEXT://localhost:" + brokerport + ",CONTROLLER://localhost:" + controllerport);
		props.put("advertised.listeners", "PLAINTEXT://localhost:" + brokerport);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("inter.broker.listener.name", "PLAINTEXT");
		props.put("log.dirs", dir.getAbsolutePath());
		props.put("num.partitions", "1");
		props.put("offsets.topic.replication.factor", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("transaction.state.log.min.isr", "1");
		props.put("share.coordinator.state.topic.replication.factor", "1");
		props.put("share.coordinator.state.topic.min.isr", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		props.put("auto.create.topics.enable", "true");
		dir.mkdirs();
		if (!new File(dir, "meta.properties").exists()) {
			File config = new File(dir, "server.properties");
			try (OutputStream out = new FileOutputStream(config)) {
				props.store(out, "single-node KRaft broker");
			}
			PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
			int rc = StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", config.getAbsolutePath(), "--ignore-formatted" }, quiet);
			if (rc != 0) throw new IllegalStateException("formatting kafka storage in " + dir + " failed");
		}
		KafkaRaftServer s = new KafkaRaftServer(KafkaConfig.fromProps(props, false), Time.SYSTEM);
		s.startup();
		server = s;
		bootstrapservers = "localhost:" + brokerport;
		log.info("LocalKafkaBroker()...started on {} with data in {}", bootstrapservers, dir);
		return bootstrapservers;
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.shutdown();
		server.awaitShutdown();
		server = null;
		bootstrapservers = null;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
