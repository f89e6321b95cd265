/*
 * Runs the host in its own JVM against virtual readers and puts a virtual card in one by starting
 * a second JVM, then checks the card data the host pushes and the answers it gives. An eID card
 * pushes identity, address and photo, and an NFC card pushes its UID. The local config decides
 * which reader serves which role. Each test gets a fresh temporary home, and the card process is
 * stopped after it.
 */
package be.zalnedex.cardreader;

import static be.zalnedex.cardreader.Host.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reader jobs on pcscd's virtual readers (stubs/pcscd.sh), with stubs/VirtualCard.java as the card. */
class CardReaderTest {

	@TempDir
	Path home;

	private Process card;

	/**
	 * Stopping the process takes the card out of the reader. Waiting for it keeps the next test
	 * from starting with the card still in.
	 */
	@AfterEach
	void removeCard() throws Exception {
		if (card != null) {
			card.destroy();
			card.waitFor();
		}
	}

	/**
	 * The card runs under the same java binary as this JVM and logs to the temporary home. Its
	 * arguments give the card kind, the port to connect to and the card's data.
	 */
	private void insertCard(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Host.JAVA, "stubs/VirtualCard.java"));
		command.addAll(List.of(args));
		card = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("card.log").toFile()).start();
	}

	@Test
	void eidCardIsPushedAndReadBack() throws Exception {
		Path person = home.resolve("person.properties");
		Files.writeString(person, "name=O'Neil\nfirstnames=Anna Maria\nnationalnumber=85051412345\nnationality=Belg\n"
				+ "birthplace=Luik\nbirthdate=03 MARS 1990\nsex=V\nstreet=Kerkstraat 12\nzip=4000\nmunicipality=Liège\n");
		// A seeded generator gives the same photo bytes on every run, and the picture field must
		// carry them back exactly, in Base64.
		byte[] photo = new byte[600];
		new Random(7).nextBytes(photo);
		Path photoFile = Files.write(home.resolve("photo.jpg"), photo);

		try (Host host = new Host(home)) {
			// The reader is fixed before the card goes in, so the host treats it as an eID reader.
			host.request("{\"command\":\"SET-LOCAL-CONFIG\",\"fixedeid\":\"Virtual PCD 00 00\"}");
			insertCard("eid", "35963", person.toString(), photoFile.toString());

			// Messages other than the eID push are skipped. The expected push shows how fields are
			// mapped: only the first of the first names is kept, the apostrophe in the last name
			// gets a backslash before it, and the printed birth date becomes day/month/year.
			JsonNode pushed = host.next(m -> m.path("type").asText().equals("eid"));
			assertEquals(json("{\"status\":\"success\",\"type\":\"eid\",\"eid\":{\"firstname\":\"Anna\",\"lastname\":\"O\\\\'Neil\","
					+ "\"insz\":\"85051412345\",\"dob\":\"03/03/1990\",\"pob\":\"Luik\",\"gender\":\"V\",\"nationality\":\"Belg\","
					+ "\"street\":\"Kerkstraat 12\",\"zip\":\"4000\",\"city\":\"Liège\",\"picture\":\""
					+ Base64.getEncoder().encodeToString(photo) + "\"}}"), pushed);
			// READEID answers with the same message as the last push.
			assertEquals(pushed, host.request("{\"command\":\"READEID\"}"));
		}
	}

	@Test
	void nfcCardUidIsPushed() throws Exception {
		try (Host host = new Host(home)) {
			host.request("{\"command\":\"SET-LOCAL-CONFIG\",\"fixednfc\":\"Virtual PCD 00 01\"}");
			// The UID goes in as lowercase hex and is pushed in uppercase.
			insertCard("nfc", "35964", "04a1b2c3d4e5f6");
			assertEquals(json("{\"status\":\"success\",\"type\":\"nfc\",\"nfc\":\"04A1B2C3D4E5F6\"}"),
					host.next(m -> m.path("type").asText().equals("nfc")));
		}
	}

	@Test
	void localConfigChoosesTheReaderAndIsRemovedOnReset() throws Exception {
		Path configFile = home.resolve("config/cardreader-config.json");
		try (Host host = new Host(home, "zalnedex.configdir=" + configFile.getParent())) {
			host.request("{\"command\":\"SET-LOCAL-CONFIG\",\"fixedeid\":\"Virtual PCD 00 01\"}");
			// Only the key that was set is written to the file.
			assertEquals(json("{\"fixedeid\":\"Virtual PCD 00 01\"}"), json(Files.readString(configFile)));

			JsonNode terminals = json("[{\"name\":\"Virtual PCD 00 00\"},"
					+ "{\"name\":\"Virtual PCD 00 01\",\"type\":\"eid\",\"configType\":\"fixed\",\"cardPresent\":false}]");
			// One 30 s deadline covers all the polling; if the list never matches, the assert
			// below shows the last list seen.
			long end = System.nanoTime() + 30_000_000_000L;
			JsonNode listed;
			do {
				// the detector takes up the new reader on its next scan
				listed = host.request("{\"command\":\"LIST-TERMINALS\"}").get("terminals");
			} while (!listed.equals(terminals) && System.nanoTime() < end);
			assertEquals(terminals, listed);

			// The reset answers with a config message and deletes the file.
			assertEquals("config", host.request("{\"command\":\"RESET-LOCAL-CONFIG\"}").get("type").asText());
			assertFalse(Files.exists(configFile));
		}
	}
}
