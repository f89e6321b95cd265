/*
 * Checks the host's answers to native requests with the host in its own JVM: the handshake and
 * info replies, unknown requests, the simulator commands and the choice of config and log
 * directories. One test instead runs the host in this JVM, to check that messages pushed from two
 * threads at once still come out as whole frames.
 */
package be.zalnedex.cardreader;

import static be.zalnedex.cardreader.Host.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeHostTest {

	/**
	 * The reply to any request the host does not recognise.
	 */
	private static final String UNKNOWN = "{\"status\":\"error\",\"type\":\"native\",\"message\":\"Unknown command\"}";
	/**
	 * The simulator's two readers as first listed; only the NFC one has a card present.
	 */
	private static final String DEFAULT_TERMINALS = "[{\"name\":\"EID Simulator\",\"type\":\"eid\",\"configType\":\"fixed\",\"cardPresent\":false},"
			+ "{\"name\":\"NFC Simulator\",\"type\":\"nfc\",\"configType\":\"fixed\",\"cardPresent\":true}]";

	@TempDir
	Path home;

	@Test
	void answersHandshakeInfoAndUnknownRequests() throws Exception {
		Path config = home.resolve("config");
		Path logs = home.resolve("logs");
		try (Host host = new Host(home, "zalnedex.configdir=" + config, "zalnedex.logdir=" + logs)) {
			// The handshake reply carries only the status, yet the extension version it sent shows
			// up later in INFO, so the host keeps it.
			assertEquals(json("{\"status\":\"success\"}"), host.request("{\"command\":\"HANDSHAKE\",\"extVersion\":\"2.1.0\"}"));

			JsonNode info = host.request("{\"command\":\"INFO\"}");
			assertEquals("info", info.get("type").asText());
			assertEquals("2.1.0", info.get("extversion").asText());
			// Set with -D by Host.
			assertEquals("test-version", info.get("appversion").asText());
			// Host starts the child with this JVM's own java binary, so both report the same
			// version.
			assertEquals(System.getProperty("java.version"), info.get("javaversion").asText());
			assertEquals(config.toString(), info.get("configdir").asText());
			assertEquals(logs.toString(), info.get("logdir").asText());

			assertEquals(json(UNKNOWN), host.request("{\"command\":\"FLY\"}"));
			// A request with no command field gets the same reply as an unknown command.
			assertEquals(json(UNKNOWN), host.request("{\"extVersion\":\"2.1.0\"}"));
		}
	}

	@Test
	void simulatorAnswersTerminalsConfigAndCards() throws Exception {
		try (Host host = new Host(home)) {
			assertEquals("simulator-on", host.request("{\"command\":\"SIMULATE-ENABLE\"}").get("type").asText());
			assertEquals(json(DEFAULT_TERMINALS), host.request("{\"command\":\"LIST-TERMINALS\"}").get("terminals"));

			// a fixed reader set and reset again brings back the default terminals
			host.request("{\"command\":\"SET-LOCAL-CONFIG\",\"fixedeid\":\"NFC Simulator\"}");
			// The second terminal, the NFC simulator, now has type eid because it is the fixed eID
			// reader.
			assertEquals("eid", host.request("{\"command\":\"LIST-TERMINALS\"}").get("terminals").get(1).get("type").asText());
			assertEquals("config", host.request("{\"command\":\"RESET-LOCAL-CONFIG\"}").get("type").asText());
			assertEquals(json(DEFAULT_TERMINALS), host.request("{\"command\":\"LIST-TERMINALS\"}").get("terminals"));

			// Replaces the simulated readers. A reader given a type is listed as autodetected with
			// that type; one without a type gets neither field. Neither has a card.
			host.request("{\"command\":\"SIMULATE-TERMINALS\",\"terminals\":[{\"name\":\"Desk\",\"type\":\"eid\"},{\"name\":\"Pad\"}]}");
			assertEquals(json("[{\"name\":\"Desk\",\"type\":\"eid\",\"configType\":\"autodetected\",\"cardPresent\":false},"
					+ "{\"name\":\"Pad\",\"cardPresent\":false}]"), host.request("{\"command\":\"LIST-TERMINALS\"}").get("terminals"));

			// Without simulated eID data, READEID answers with an error that carries only status
			// and type.
			assertEquals(json("{\"status\":\"error\",\"type\":\"eid\"}"), host.request("{\"command\":\"READEID\"}"));
			String eid = "{\"insz\":\"85051412345\",\"lastname\":\"Peeters\"}";
			host.request("{\"command\":\"SIMULATE-READEID\",\"eid\":" + eid + "}");
			assertEquals(json("{\"status\":\"success\",\"type\":\"eid\",\"eid\":" + eid + "}"), host.request("{\"command\":\"READEID\"}"));

			// The answer to SIMULATE-NFC is the NFC push itself, shaped like one from a real card.
			assertEquals(json("{\"status\":\"success\",\"type\":\"nfc\",\"nfc\":\"04A1B2\"}"),
					host.request("{\"command\":\"SIMULATE-NFC\",\"nfc\":\"04A1B2\"}"));

			assertEquals("simulator-off", host.request("{\"command\":\"SIMULATE-DISABLE\"}").get("type").asText());
			// Once the simulator is off, no simulator reader is listed and READEID fails again.
			assertFalse(host.request("{\"command\":\"LIST-TERMINALS\"}").toString().contains("Simulator"));
			assertEquals("error", host.request("{\"command\":\"READEID\"}").get("status").asText());
		}
	}

	@Test
	void messagesFromSeveralThreadsKeepTheirFrames() throws Exception {
		// The host is created before System.out is swapped, so its frames reach the buffer only if
		// it takes System.out at the time it writes.
		NativeHost host = new NativeHost();
		ObjectNode eid = (ObjectNode) json("{\"insz\":\"85051412345\"}");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Restored in finally, so a failure cannot leave this JVM's stdout pointing at the buffer.
		System.setOut(new PrintStream(out));
		try {
			// the eID reader's thread pushes while the NFC reader's thread does
			Thread eidReader = new Thread(() -> {
				for (int i = 0; i < 1000; i++) {
					host.gotEidCard(eid);
				}
			});
			eidReader.start();
			for (int i = 0; i < 1000; i++) {
				host.gotNfcCard("04A1B2");
			}
			eidReader.join();
		} finally {
			System.setOut(stdout);
		}

		// Walks the frames as a little-endian length, then a body. If two messages had
		// interleaved, a length would be read from inside a body, and either the parse or the
		// count of 2000 would fail.
		ByteBuffer stream = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		int messages = 0;
		while (stream.hasRemaining()) {
			byte[] body = new byte[stream.getInt()];
			stream.get(body);
			assertEquals("success", json(new String(body, StandardCharsets.UTF_8)).get("status").asText());
			messages++;
		}
		assertEquals(2000, messages);
	}

	@Test
	void appDirsPreferExplicitThenNativeThenLegacyInstalls() throws Exception {
		Path nativeDir = home.resolve(".config/zalnedex");
		Path legacyDir = home.resolve(".zalnedex");

		// an install only in the legacy directory keeps config and logs there
		Files.createDirectories(legacyDir);
		// A log file is enough to mark the legacy directory as an install.
		Files.writeString(legacyDir.resolve("cardreader.log.0"), "");
		assertDirs(legacyDir, legacyDir);

		// an install in the native directory wins over the legacy one
		Files.createDirectories(nativeDir);
		Files.writeString(nativeDir.resolve("cardreader-config.json"), "{}");
		// A config file in the native directory moves only the config there; the logs stay in the
		// legacy directory.
		assertDirs(nativeDir, legacyDir);

		// an explicit directory, here from the legacy properties file, wins over both
		Path explicit = home.resolve("explicit");
		// The backslashes are doubled because a properties file reads a backslash as an escape,
		// which would spoil a Windows path.
		Files.writeString(legacyDir.resolve("zalnedex.properties"), "zalnedex.configdir=" + explicit.toString().replace("\\", "\\\\"));
		// The explicit setting again moves only the config directory.
		assertDirs(explicit, legacyDir);
	}

	/**
	 * A new host for each check, started after the files are in place.
	 */
	private void assertDirs(Path config, Path logs) throws Exception {
		try (Host host = new Host(home)) {
			JsonNode info = host.request("{\"command\":\"INFO\"}");
			assertEquals(config.toString(), info.get("configdir").asText());
			assertEquals(logs.toString(), info.get("logdir").asText());
		}
	}
}
