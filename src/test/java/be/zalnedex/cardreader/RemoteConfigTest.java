/*
 * Checks, in this JVM, how reading the config sets the static config fields and which proxy
 * requests get credentials. The config comes from a local file or from one served over HTTP, or
 * the defaults stay. Before each test a local HTTP server serves one fixed config, its address
 * goes into the system property the reader uses, and the fields get known values so changes show.
 * After each test the server stops and any local config file is deleted.
 */
package be.zalnedex.cardreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The config reader and the proxy authenticator, in this JVM with the directories set by the build. */
class RemoteConfigTest {

	private HttpServer server;
	/**
	 * The local config file, which readConfig prefers over the served one.
	 */
	private final Path localConfig = AppDirs.configDir().resolve("cardreader-config.json");

	@BeforeEach
	void serveRemoteConfig() throws Exception {
		byte[] config = "{\"eidreader\":[\"E1\",\"E2\"],\"nfcreader\":[\"N1\"],\"fixednfc\":\"N1\"}".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back below for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rest/balieappconfig", exchange -> {
			exchange.sendResponseHeaders(200, config.length);
			exchange.getResponseBody().write(config);
			exchange.close();
		});
		server.start();
		System.setProperty("zalnedex.configurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/balieappconfig");
		CardReaderAppConfig.eidReaders = List.of("E0");
		CardReaderAppConfig.nfcReaders = List.of("N0");
		CardReaderAppConfig.fixedEidReader = "FIXED";
	}

	@AfterEach
	void stop() throws Exception {
		server.stop(0);
		Files.deleteIfExists(localConfig);
	}

	@Test
	void remoteConfigIsAppliedWithoutALocalFile() {
		// No local file exists, so the served config is applied.
		CardReaderAppConfigReader.readConfig();
		assertEquals("remote", CardReaderAppConfig.configType);
		assertEquals(List.of("E1", "E2"), CardReaderAppConfig.eidReaders);
		assertEquals(List.of("N1"), CardReaderAppConfig.nfcReaders);
		assertEquals("N1", CardReaderAppConfig.fixedNfcReader);
		// The served config has no fixedeid, so the fixed eID reader set before is cleared rather
		// than kept.
		assertNull(CardReaderAppConfig.fixedEidReader);
	}

	@Test
	void localFileWinsOverTheRemoteConfig() throws Exception {
		Files.createDirectories(localConfig.getParent());
		Files.writeString(localConfig, "{\"fixedeid\":\"LOCAL\"}");
		CardReaderAppConfigReader.readConfig();
		// The config type names the local file's path, and the reader lists keep their earlier
		// values, so nothing of the served config is merged in.
		assertTrue(CardReaderAppConfig.configType.contains(localConfig.toString()));
		assertEquals("LOCAL", CardReaderAppConfig.fixedEidReader);
		assertEquals(List.of("E0"), CardReaderAppConfig.eidReaders);
	}

	@Test
	void failedRemoteConfigLeavesTheDefaults() {
		// Stopping the server first makes the fetch fail, and the fields keep the values set
		// before each test.
		server.stop(0);
		CardReaderAppConfigReader.readConfig();
		assertEquals("default", CardReaderAppConfig.configType);
		assertEquals(List.of("E0"), CardReaderAppConfig.eidReaders);
		assertEquals(List.of("N0"), CardReaderAppConfig.nfcReaders);
	}

	@Test
	void proxyCredentialsGoOnlyToTheConfiguredProxy() throws Exception {
		// NativeHost installs the authenticator when it is loaded
		Class.forName(NativeHost.class.getName());
		System.setProperty("https.proxyHost", "proxy.test");
		System.setProperty("https.proxyPort", "3128");
		System.setProperty("https.proxyPassword", "secret");
		// With no user property, no credentials are given, even though a password is set.
		assertNull(ask("proxy.test", 3128, RequestorType.PROXY));

		System.setProperty("https.proxyUser", "agent");
		// The proxy host is compared without regard to case.
		PasswordAuthentication given = ask("PROXY.test", 3128, RequestorType.PROXY);
		assertEquals("agent", given.getUserName());
		assertEquals("secret", new String(given.getPassword()));
		// A different port, a different host or a request from a server instead of a proxy each
		// get nothing.
		assertNull(ask("proxy.test", 8080, RequestorType.PROXY));
		assertNull(ask("other.test", 3128, RequestorType.PROXY));
		assertNull(ask("proxy.test", 3128, RequestorType.SERVER));
	}

	private static PasswordAuthentication ask(String host, int port, RequestorType type) {
		return Authenticator.requestPasswordAuthentication(host, null, port, "https", "", "basic", null, type);
	}
}
