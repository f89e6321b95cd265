/*
 * Drives the host process with the framing of browser native messaging: each message is a 4-byte
 * little-endian length, then UTF-8 JSON. A daemon thread reads every message the host writes into
 * a queue, so replies and pushed card events land there in order. request and next take from that
 * queue and drop what they pass over. Closing stdin ends the host.
 */
package be.zalnedex.cardreader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** NativeHost started as the browser starts it, in its own JVM, talking native messages. */
class Host implements AutoCloseable {

	/**
	 * The java binary of the running JVM, so spawned processes use the same Java as the tests.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	private static final ObjectMapper mapper = new ObjectMapper();

	private final Process process;
	private final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();

	/** Starts the host with user.home at home, the remote config unreachable, and these -D settings. */
	Host(Path home, String... settings) throws IOException {
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Dzalnedex.configurl=http://127.0.0.1:9/rest/balieappconfig", "-Dapp.version=test-version"));
		for (String setting : settings) {
			command.add("-D" + setting);
		}
		command.add(NativeHost.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command).redirectError(home.resolve("host.err").toFile());
		// Keeps these variables of the runner's environment away from the host, since the tests
		// expect its config and log directories under the given home.
		builder.environment().remove("XDG_CONFIG_HOME");
		builder.environment().remove("XDG_STATE_HOME");
		process = builder.start();
		Thread reader = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(process.getInputStream())) {
				for (;;) {
					// readInt reads big-endian, so reverseBytes gives the little-endian length:
					// bytes 05 00 00 00 read as 0x05000000 and turn into 5. The loop ends on an
					// IOException, EOF included, once the host closes its output.
					byte[] message = new byte[Integer.reverseBytes(in.readInt())];
					in.readFully(message);
					messages.add(mapper.readTree(message));
				}
			} catch (IOException end) {
				// the host ended
			}
		});
		// As a daemon, the thread does not keep the test JVM alive if the host never closes its
		// output.
		reader.setDaemon(true);
		reader.start();
	}

	void send(String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		OutputStream out = process.getOutputStream();
		// The length goes out low byte first: 300 becomes 2C 01 00 00.
		out.write(new byte[] {(byte) bytes.length, (byte) (bytes.length >> 8), (byte) (bytes.length >> 16), (byte) (bytes.length >> 24)});
		out.write(bytes);
		out.flush();
	}

	/** Sends a request and returns the next message, its reply. */
	JsonNode request(String json) throws Exception {
		send(json);
		return next(m -> true);
	}

	/** The next message that matches, within 30 s; the messages before it are dropped. */
	JsonNode next(Predicate<JsonNode> wanted) throws Exception {
		// The 30 s is one deadline for the whole search, not a limit per message. Each poll waits
		// only for the time left, and once that runs out poll returns null and the search fails.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		for (JsonNode m; (m = messages.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;) {
			if (wanted.test(m)) {
				return m;
			}
		}
		throw new AssertionError("no message within 30 s");
	}

	static JsonNode json(String json) throws IOException {
		return mapper.readTree(json);
	}

	@Override
	public void close() throws Exception {
		// Closing stdin ends the host's input; the host then has 10 s to exit before it is killed.
		process.getOutputStream().close();
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
