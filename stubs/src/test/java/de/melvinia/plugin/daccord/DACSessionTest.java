package de.melvinia.plugin.daccord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.melvinia.plugin.neo4j.EmbeddedNeo4j;

class DACSessionTest {

	@TempDir
	static Path dir;
	static DACConnection dacconnection;

	@BeforeAll
	static void start() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		EmbeddedNeo4j.start(dir.toFile(), port);
		// the seeded system database, reached the way the gadgets' configs give it
		dacconnection = new DACConnection("213", "bolt", "127.0.0.1", String.valueOf(port), "neo4j", "neo4j", "unused");
	}

	@AfterAll
	static void stop() {
		dacconnection.destroy();
		EmbeddedNeo4j.stop();
	}

	@Test
	void onlyTheRightPasswordLogsThePersonIn() {
		DACSession wrong = new DACSession(dacconnection, "1", "jdoe", "wrong");
		assertFalse(wrong.isAuthenticated());
		assertEquals("WARNING_USER_WRONGPASSWORD", wrong.statusmessage());
		assertNull(wrong.personglobaluniqueid());

		assertFalse(new DACSession(dacconnection, "1", "nobody", "secret").isAuthenticated());

		DACSession right = new DACSession(dacconnection, "1", "jdoe", "secret");
		assertTrue(right.isAuthenticated());
		assertEquals("1_Person_jdoe", right.personglobaluniqueid());
		assertEquals("Doe, Jane", right.personfullname());
		assertEquals(List.of("ADMIN"), right.getGrantedAuthorizations());
	}

	@Test
	void theConnectionStatusNamesWhatIsMissing() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals("ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER",
				new DACConnection("213", "127.0.0.1", "", "neo4j", "x", "127.0.0.1", "3306", "u", "p").statusmessage());
		DACConnection unreachable = new DACConnection("213", "bolt", "127.0.0.1", String.valueOf(closed), "neo4j", "neo4j", "x");
		assertEquals("ERROR_SYSTEMDB_NOCONNECTION", unreachable.statusmessage());
		assertFalse(unreachable.isReady());
	}

	@Test
	void theLicenceAlwaysRefuses() {
		assertFalse(new DACLicense("any licence", "localhash").isUsageLicensed("dacmseditionbase"));
		assertFalse(new DACSystem(dacconnection, "1").isLicensed());
		assertEquals("WARNING_SYSTEM_NOTLICENSED", new DACSystem(dacconnection, "1", true).statusmessage());
	}
}
