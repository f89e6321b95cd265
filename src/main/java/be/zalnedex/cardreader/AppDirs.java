package be.zalnedex.cardreader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

/**
 * Resolves the directories for config and logs, with a fixed precedence:
 * <ol>
 * <li>an explicit property ({@code zalnedex.logdir}/{@code zalnedex.configdir}),
 * unless unusable;</li>
 * <li>the platform-native location, when it already holds files of an
 * existing install;</li>
 * <li>the legacy {@code $HOME/.zalnedex} directory, when it already holds
 * files of an existing install;</li>
 * <li>the platform-native location that is actually writable;</li>
 * <li>a directory under the temp dir;</li>
 * <li>a last resort: the console for logs, the native location for config.</li>
 * </ol>
 */
public class AppDirs {

	/** Property overriding the log directory. */
	public static final String LOG_DIR_PROPERTY = "zalnedex.logdir";

	/** Property overriding the config directory. */
	public static final String CONFIG_DIR_PROPERTY = "zalnedex.configdir";

	private static final String APP_NAME = "ZalneDex";
	private static final String PROPERTIES_FILE = "zalnedex.properties";
	private static final String DATA_FILE_PREFIX = "cardreader";

	/**
	 * Diagnostics noted while locating directories (e.g. an unreadable
	 * properties file). They are replayed into the logger once it is open,
	 * because this class is initialised before the logger can be.
	 */
	private static final List<LogRecord> DIAGNOSTICS = new ArrayList<>();

	/**
	 * Declared after DIAGNOSTICS and before the static block. Static initialisers run in text
	 * order, so record() and the block below see both fields already set.
	 */
	private static final Path LEGACY_DIR = Paths.get(System.getProperty("user.home", "."), ".zalnedex");

	private static final Path LOG_DIR;

	private static final Path CONFIG_DIR;

	static {
		// Loaded first, so the legacy properties file can set the
		// directory overrides read below.
		loadProperties(LEGACY_DIR.resolve(PROPERTIES_FILE));

		// The last resort is null, so logDir() returns null when nothing is usable; callers then
		// log to the console.
		LOG_DIR = resolve(
			"log",
			System.getProperty(LOG_DIR_PROPERTY),
			nativeLogDir(),
			null);
		// The last resort is the native path, which is never null, so configDir() never returns
		// null.
		CONFIG_DIR = resolve(
			"config",
			System.getProperty(CONFIG_DIR_PROPERTY),
			nativeConfigDir(),
			nativeConfigDir());

		// Skipped when the config dir is the legacy dir, so that file is not applied twice.
		if (!CONFIG_DIR.equals(LEGACY_DIR)) {
			// Loaded after both directories are resolved, so a directory property set in this file
			// has no effect on the current run. Its entries do override those from the legacy
			// file.
			loadProperties(CONFIG_DIR.resolve(PROPERTIES_FILE));
		}
	}

	private AppDirs() {
	}

	/**
	 * Loads {@code zalnedex.properties}, an optional set of JVM system
	 * properties. Its entries replace existing system properties.
	 */
	private static void loadProperties(Path file) {
		// A missing file is normal and leaves no diagnostic.
		if (!Files.isRegularFile(file)) return;

		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			props.load(in);
			// Properties are applied only after load() completes, so a file that fails to parse
			// applies none of its entries.
			props.forEach((key, value) ->
				System.setProperty(key.toString(), value.toString()));
			record(Level.INFO, "loaded " + file);
		} catch (IOException | RuntimeException ex) {
			record(Level.WARNING, "failed to load " + file + " (" + ex + ")");
		}
	}

	/** Directory for the log file, or null when no directory is usable. */
	public static Path logDir() {
		return LOG_DIR;
	}

	/**
	 * Directory for config files. Files from other locations are still
	 * read, see {@link #configLocations()}, but new files are written here.
	 */
	public static Path configDir() {
		return CONFIG_DIR;
	}

	/** The legacy {@code $HOME/.zalnedex} directory, kept for compatibility. */
	public static Path legacyDir() {
		return LEGACY_DIR;
	}

	/**
	 * All locations a config file may live in, most relevant first: the
	 * resolved config directory, then the legacy directory, then the
	 * platform-native location.
	 */
	public static List<Path> configLocations() {
		List<Path> locations = new ArrayList<>();
		locations.add(CONFIG_DIR);
		// Duplicates are skipped. For example, when the config dir is the legacy dir, the list has
		// two entries, not three.
		for (Path candidate : new Path[]{LEGACY_DIR, nativeConfigDir()}) {
			if (!locations.contains(candidate)) {
				locations.add(candidate);
			}
		}
		return locations;
	}

	/**
	 * Problems noted while locating directories, recorded as log records
	 * so {@link Constants} can replay them into the logger.
	 */
	public static List<LogRecord> diagnostics() {
		synchronized (DIAGNOSTICS) {
			// The copy lets callers iterate without holding the lock.
			return new ArrayList<>(DIAGNOSTICS);
		}
	}

	/** {@link #diagnostics()} rendered as messages. */
	public static List<String> diagnosticMessages() {
		List<String> messages = new ArrayList<>();
		for (LogRecord r : diagnostics()) {
			messages.add(r.getLevel() + ": " + r.getMessage());
		}
		return messages;
	}

	/** The resolved directories, by name. */
	public static Map<String, String> describe() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("logdir", LOG_DIR == null ? "console (no writable directory found)" : LOG_DIR.toString());
		m.put("configdir", CONFIG_DIR.toString());
		return m;
	}

	private static Path resolve(String what, String override, Path nativeDir, Path lastResort) {
		// A blank override counts as unset. An override is the only candidate that is created when
		// missing before a found install is considered.
		if (override != null && !override.isBlank()) {
			Path dir = Paths.get(override.trim());
			if (isUsable(what, dir, true)) return dir;
			// fall through: a broken explicit override should not break the app
		}

		// An existing install wins over creating a fresh location.
		if (nativeDir != null && holdsExistingInstall(nativeDir)) {
			// create is false here. An existing install is only reused if it is still writable and
			// is never recreated.
			if (isUsable(what, nativeDir, false)) return nativeDir;
		}
		// The legacy dir is checked for logs and config alike, so an old install keeps both in
		// $HOME/.zalnedex.
		if (holdsExistingInstall(LEGACY_DIR)) {
			if (isUsable(what, LEGACY_DIR, false)) return LEGACY_DIR;
		}

		if (nativeDir != null && isUsable(what, nativeDir, true)) return nativeDir;

		// For example /tmp/ZalneDex. Logs and config both land in this same directory when they fall
		// this far.
		Path tmp = Paths.get(System.getProperty("java.io.tmpdir", "."), APP_NAME);
		if (isUsable(what, tmp, true)) return tmp;

		record(Level.SEVERE, what + ": no usable directory found, falling back to "
			+ (lastResort == null ? "the console" : lastResort.toString()));
		return lastResort;
	}

	/** True when {@code dir} already holds files of an existing install. */
	private static boolean holdsExistingInstall(Path dir) {
		// A missing directory is just "no install" and is not recorded.
		if (!Files.isDirectory(dir)) return false;
		try (Stream<Path> entries = Files.list(dir)) {
			// Only regular files count. For example, cardreader.log.0 or cardreader-config.json
			// match the prefix, while a subdirectory named cardreader does not.
			return entries.anyMatch(p ->
				p.getFileName().toString().startsWith(DATA_FILE_PREFIX)
					&& Files.isRegularFile(p));
		} catch (IOException | RuntimeException ex) {
			record(Level.WARNING, dir + " could not be listed (" + ex + ")");
			return false;
		}
	}

	/**
	 * With create false this method never creates anything. It only reports.
	 */
	private static boolean isUsable(String what, Path dir, boolean create) {
		Path probe = null;
		try {
			if (!Files.isDirectory(dir)) {
				if (!create) {
					record(Level.INFO, what + ": " + dir + " is not a directory");
					return false;
				}
				Files.createDirectories(dir);
			}
			// Creating and locking a probe file tests that the directory
			// is actually writable.
			probe = Files.createTempFile(dir, ".zalnedex-probe", ".tmp");
			// tryLock returns null when another process holds a lock on the file. The lock is
			// released when the try block closes.
			try (FileChannel channel = FileChannel.open(probe, StandardOpenOption.WRITE);
				 FileLock lock = channel.tryLock()) {
				if (lock == null) {
					record(Level.WARNING, what + ": " + dir + " could not be locked");
					return false;
				}
			}
			return true;
		} catch (IOException | RuntimeException ex) {
			record(Level.WARNING, what + ": " + dir + " unusable (" + ex + ")");
			return false;
		} finally {
			// The probe is removed on every outcome, including success. A failed delete is ignored
			// so it cannot change the result.
			if (probe != null) {
				try {
					Files.deleteIfExists(probe);
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static Path nativeLogDir() {
		// The results are ~/Library/Logs/ZalneDex on macOS, %LOCALAPPDATA%\ZalneDex\logs on Windows,
		// and otherwise $XDG_STATE_HOME/zalnedex or ~/.local/state/zalnedex.
		if (isMac()) return Paths.get(userHome(), "Library", "Logs", APP_NAME);
		if (isWindows()) return windowsLocalAppData().resolve(APP_NAME).resolve("logs");
		return xdgDir("XDG_STATE_HOME", ".local", "state");
	}

	private static Path nativeConfigDir() {
		if (isMac()) return Paths.get(userHome(), "Library", "Application Support", APP_NAME);
		// On Windows the logs live in the "logs" subdirectory of this same path.
		if (isWindows()) return windowsLocalAppData().resolve(APP_NAME);
		return xdgDir("XDG_CONFIG_HOME", ".config", null);
	}

	private static Path windowsLocalAppData() {
		String local = System.getenv("LOCALAPPDATA");
		if (local != null && !local.isBlank()) return Paths.get(local);
		// Fallback: %USERPROFILE%\AppData\Local.
		return Paths.get(userHome(), "AppData", "Local");
	}

	/**
	 * A set variable is used as is, with "zalnedex" appended. For example, with XDG_CONFIG_HOME
	 * unset the result is ~/.config/zalnedex.
	 */
	private static Path xdgDir(String env, String home, String subDir) {
		String base = System.getenv(env);
		if (base != null && !base.isBlank()) return Paths.get(base, "zalnedex");

		Path p = Paths.get(userHome(), home);
		if (subDir != null) p = p.resolve(subDir);
		return p.resolve("zalnedex");
	}

	private static String userHome() {
		return System.getProperty("user.home", ".");
	}

	private static boolean isMac() {
		return osName().contains("mac");
	}

	private static boolean isWindows() {
		return osName().contains("win");
	}

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	// The logger is not ready yet: keep the record for later replay and
	// print it to System.err right away.
	private static void record(Level level, String message) {
		// Synchronized because diagnostics() may be read from another thread.
		synchronized (DIAGNOSTICS) {
			DIAGNOSTICS.add(new LogRecord(level, "AppDirs: " + message));
		}
		System.err.println("AppDirs: " + message);
	}
}
