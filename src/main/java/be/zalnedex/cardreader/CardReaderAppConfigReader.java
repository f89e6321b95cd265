/*
 * Loads reader settings into CardReaderAppConfig from a local JSON file, or from a remote URL when
 * no local file is readable, and saves or removes the local fixed-reader choices. Reads take the
 * first readable file over all AppDirs config locations, while writes go to the resolved config
 * directory. A successful save or removal rereads the config so the statics match what is on disk.
 */
package be.zalnedex.cardreader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CardReaderAppConfigReader {

	private static final String CONFIG_FILE = "cardreader-config.json";

	/**
	 * Removes the local config file in all known locations, so a config
	 * in another location cannot come back to life.
	 */
	public static void removeLocalConfig() {
		// One deleted file is enough to reread; with no local file left, readConfig then turns to
		// the remote source.
		boolean removed = false;
		for (Path dir : AppDirs.configLocations()) {
			Path configFile = dir.resolve(CONFIG_FILE);
			try {
				removed |= Files.deleteIfExists(configFile);
			} catch (IOException ex) {
				Constants.LOG.log(Level.SEVERE, "could not delete local config " + configFile, ex);
			}
		}

		if (removed) {
			readConfig();
		}
	}

	public static void saveLocalConfig(String fixedNfc, String fixedEid) {
		try {

			Path configFile = getLocalConfig();
			// Reading from the first readable location but writing to the config directory carries
			// entries from an older file, such as the legacy one, into the new file.
			Path existing = getReadableLocalConfig();

			ObjectMapper mapper = new ObjectMapper();
			ObjectNode configObj;
			if (Files.exists(existing)) {
				try (BufferedReader r = new BufferedReader(new FileReader(existing.toFile()))) {
					// A root that is not a JSON object throws ClassCastException here; the outer
					// catch logs it and nothing is written.
					configObj = (ObjectNode) mapper.readTree(r);
				}
			} else {
				configObj = mapper.createObjectNode();
			}

			// A null argument leaves that key as it was, so this method cannot clear a fixed
			// reader.
			if (fixedNfc != null) {
				configObj.put("fixednfc", fixedNfc);
			}
			if (fixedEid != null) {
				configObj.put("fixedeid", fixedEid);
			}

			Path configDir = getLocalConfigDir();
			if (!Files.isDirectory(configDir)) {
				Files.createDirectories(configDir);
			}

			mapper.writerWithDefaultPrettyPrinter().writeValue(configFile.toFile(), configObj);

			readConfig();

		} catch (Exception e) {
			Logger.getLogger(CardReaderAppConfigReader.class.getName()).log(Level.SEVERE, "could not store local config", e);
		}
	}

	public static void readConfig() {
		try {
			BufferedReader r = null;

			// Set before any I/O, so when opening the source fails the type reads "default" and
			// the reader settings stay unchanged.
			CardReaderAppConfig.configType = "default";

			Path configFile = getReadableLocalConfig();
			if (Files.exists(configFile)) {
				r = new BufferedReader(new FileReader(configFile.toFile()));
				CardReaderAppConfig.configType = "lokaal bestand " + configFile.toString();
			} else {
				// The zalnedex.configurl property, which the properties files loaded by AppDirs
				// can also set, replaces the built-in address; connecting may take 10 s and
				// reading 20 s.
				URL url = new URL(System.getProperty("zalnedex.configurl", "https://cardreader-config.example/rest/balieappconfig"));
				URLConnection conn = url.openConnection();
				conn.addRequestProperty("Accept", "application/json");
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);

				r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				CardReaderAppConfig.configType = "remote";
			}

			ObjectMapper mapper = new ObjectMapper();

			// A root that is not an object, or a non-array nfcreader or eidreader below, throws
			// ClassCastException, which is caught and logged at the end.
			ObjectNode configObj = (ObjectNode) mapper.readTree(r);

			ArrayNode nfcA = (ArrayNode) configObj.get("nfcreader");
			ArrayNode eidA = (ArrayNode) configObj.get("eidreader");

			// The fixed names are reset on every read, to null when the key is missing or holds
			// JSON null, so dropping a key clears an earlier fixed reader.
			CardReaderAppConfig.fixedEidReader = (configObj.has("fixedeid")) ? configObj.get("fixedeid").asText(null)
					: null;
			CardReaderAppConfig.fixedNfcReader = (configObj.has("fixednfc")) ? configObj.get("fixednfc").asText(null)
					: null;

			Constants.LOG.info("REMOTE NFC CONFIG = " + nfcA);
			Constants.LOG.info("REMOTE EID CONFIG = " + eidA);

			// Unlike the fixed names, a missing or empty array keeps the current list, whether the
			// built-in one or that of an earlier read.
			if (nfcA != null && nfcA.size() > 0) {
				List<String> l = new LinkedList<>();
				nfcA.forEach(jsonNode -> l.add(jsonNode.asText()));
				CardReaderAppConfig.nfcReaders = l;
			}

			if (eidA != null && eidA.size() > 0) {
				List<String> l = new LinkedList<>();
				eidA.forEach(jsonNode -> l.add(jsonNode.asText()));
				CardReaderAppConfig.eidReaders = l;
			}

			Constants.LOG.info("EID READERS " + CardReaderAppConfig.eidReaders);
			Constants.LOG.info("NFC READERS " + CardReaderAppConfig.nfcReaders);
			Constants.LOG.info("FIXED NFC " + CardReaderAppConfig.fixedNfcReader);
			Constants.LOG.info("FIXED EID " + CardReaderAppConfig.fixedEidReader);

			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					Logger.getLogger(CardReaderAppConfigReader.class.getName()).log(Level.WARNING, "could not close reader", e);
				}
			}

		} catch (IOException | ClassCastException ex) {
			Logger.getLogger(CardReaderAppConfigReader.class.getName()).log(Level.SEVERE, "could not read remote config", ex);
		}

	}

	private static Path getLocalConfigDir() {
		return AppDirs.configDir();
	}

	private static Path getLocalConfig() {
		Path configFile = getLocalConfigDir().resolve(CONFIG_FILE);

		Constants.LOG.info("configFile = " + configFile + " user.home=" + System.getProperty("user.home"));

		return(configFile);
	}

	/**
	 * The config file to read: the first readable one over all known
	 * locations, or the current location when none is readable.
	 */
	private static Path getReadableLocalConfig() {
		// Its path is the fallback result, so callers get the current write location when no
		// location holds a readable file.
		Path configFile = getLocalConfig();

		// Locations come in the order config dir, legacy dir, native dir, so a file in the current
		// directory shadows older copies.
		for (Path dir : AppDirs.configLocations()) {
			Path candidate = dir.resolve(CONFIG_FILE);
			if (Files.isReadable(candidate)) {
				if (!candidate.equals(configFile)) {
					Constants.LOG.info("reading config from previous location " + candidate);
				}
				return candidate;
			}
		}

		return configFile;
	}
}
