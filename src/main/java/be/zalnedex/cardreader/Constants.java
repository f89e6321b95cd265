/*
 * Sets up the shared logger once, when the class is first used. It asks AppDirs for a log
 * directory and writes to a rotating file there, or to the console when that fails. It then
 * replays the diagnostics AppDirs kept from before the logger existed.
 */
package be.zalnedex.cardreader;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Constants {

	public static Handler HANDLER = null;

	public static final Logger LOG;

    /**
     * Set only after the file handler opens, so null means console logging.
     */
    private static Path logFile = null;

    static {

		LOG = Logger.getLogger("be.zalnedex.cardreader");

		Path logDir = AppDirs.logDir();

		// Prints null when no directory was usable.
		System.err.println(logDir);
		if (logDir != null) {

			try {
				createFileHandler(logDir);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (HANDLER == null) {
			HANDLER = new ConsoleHandler();
		}
		HANDLER.setFormatter(new SimpleFormatter());
		LOG.addHandler(HANDLER);

		// Replay the problems AppDirs recorded before the logger was ready
		AppDirs.diagnostics().forEach(LOG::log);
		if (logFile == null) {
			LOG.severe("No log file could be opened, logging to the console only. Set -D" + AppDirs.LOG_DIR_PROPERTY + " to a writable directory.");
		} else {
			LOG.info("logging to " + logFile + ".0 (rotates up to .4)");
		}
    }

    public static String logFile () {
    	return(logFile == null ? "console (no writable directory found)" : logFile.toString());
	}
    
    private static void createFileHandler(Path dir) throws IOException {
        // Because the pattern has no %g, FileHandler adds the generation number after a dot,
        // giving cardreader.log.0 to .4, and appends across restarts.
        Path file = Paths.get(dir.toString(), "cardreader.log");

        // 20 MB per file, up to 5 files (cardreader.log.0 ... .4)
        HANDLER = new FileHandler(file.toString(), 1024 * 1024 * 20, 5, true);
        logFile = file;
    }

}
