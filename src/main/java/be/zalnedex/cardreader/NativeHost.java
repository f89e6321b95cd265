package be.zalnedex.cardreader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Desktop;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Answers browser requests read from stdin and also pushes card events to stdout as they arrive.
 */
public class NativeHost implements CardReaderListener {

    private final static ObjectMapper mapper = new ObjectMapper();
    private static String extVersion = "unknown";
    CardReaderDetector detector;

    static {
        // use the system proxy settings
        System.setProperty("java.net.useSystemProxies", "true");
        // Lets HttpURLConnection send headers it normally refuses to set, such as Host.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        AppDirs.configDir();

        // supply proxy credentials from the <protocol>.proxyUser/proxyPassword system properties
        Authenticator.setDefault(new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Credentials are offered only for proxy challenges, only when a proxy user is
                // set, and only when the host (case-insensitive) and port match that protocol's
                // proxyHost and proxyPort properties, e.g. https.proxyHost for an https request;
                // every other challenge gets null.
                if (getRequestorType() == RequestorType.PROXY) {
                    String prot = this.getRequestingProtocol().toLowerCase();
                    String host = System.getProperty(prot + ".proxyHost", "");
                    String port = System.getProperty(prot + ".proxyPort", "");
                    String user = System.getProperty(prot + ".proxyUser", "");
                    String password = System.getProperty(prot + ".proxyPassword", "");

                    if (user != null && !user.isEmpty()) {
                        if (getRequestingHost().toLowerCase().equals(host.toLowerCase())) {
                            if (!port.isEmpty() && Integer.parseInt(port) == this.getRequestingPort()) {
                                return new PasswordAuthentication(user, password.toCharArray());
                            }
                        }
                    }
                }

                return null;
            }
        });
    }

    private void init() {
        String version = System.getProperty("app.version");
        System.err.println("app version = " + version);
        CardReaderAppConfigReader.readConfig();
        detector = new CardReaderDetector(this);
        var t = new Thread(detector);
        // Daemon so the detector thread does not keep the JVM running once run() returns at end of
        // input.
        t.setDaemon(true);
        t.start();
        System.err.println("initialized");
    }

    /**
     * Returns true only when stdin ends before the first complete message, which makes main open
     * the help page.
     */
    private boolean run() throws IOException {
        var firstRun = true;
        Constants.LOG.info("running");
        // Native messaging uses stdin and stdout as its communication pathway with the browser.
        for (;;) {
            byte[] lengthBytes = new byte[4];
            // Read length, which is encoded as 4 bytes
            int bytesRead = System.in.read(lengthBytes);

            // Check if EOF is reached...
            if (bytesRead == -1) {
                return firstRun;
            }

            // Get length (little-endian)
            int length = ((lengthBytes[3] & 0xFF) << 24)
                    | ((lengthBytes[2] & 0xFF) << 16)
                    | ((lengthBytes[1] & 0xFF) << 8)
                    | (lengthBytes[0] & 0xFF);
            // Example: the bytes 10 00 00 00 (hex) give 16, and 00 01 00 00 give 256.
            System.err.println("length = " + length);

            // read the message content
            byte[] contentBytes = new byte[length];
            int total = 0;

            // One read may return fewer bytes than requested, so reading repeats until the whole
            // message is in; end of input partway through ends the host like a plain EOF.
            while (total < length) {
                int read = System.in.read(contentBytes, total, length - total);

                if (read == -1) {
                    return firstRun;
                }

                total += read;
            }
            System.err.println("total read = " + total);

            // not first run anymore
            firstRun = false;

            String inputJson = new String(contentBytes, StandardCharsets.UTF_8);
            JsonNode request = mapper.readTree(inputJson);
            System.err.println("request = " + request);

            // A request without a command falls through to the unknown-command error.
            String command = request.has("command") ? request.get("command").asText() : "UNKNOWN";

            // default response
            var response = mapper.createObjectNode();
            // Every request gets exactly one reply, sent at the end of the loop; the branches only
            // add to or override this default.
            response.put("status", "success");

            if (command.equals("LIST-TERMINALS")) {
                response.put("type", "terminals");
                if (Simulator.USE_SIMULATOR) {
                    response.put("terminals", Simulator.simulatedTerminals);
                } else {
                    addTerminals(response);
                }
            } else if (command.equals("HANDSHAKE")) {
                // remember the extension version sent with the handshake
                extVersion = request.has("extVersion") ? request.get("extVersion").asText() : null;
            } else if (command.equals("INFO")) {
                response.put("type", "info");
                addInfo(response);
            } else if (command.equals("RESET-LOCAL-CONFIG")) {
                if (Simulator.USE_SIMULATOR) {
                    Simulator.simulatedTerminals = Simulator.defaultSimulatedTerminals.deepCopy();
                    response.put("type", "config");
                } else {
                    CardReaderAppConfigReader.removeLocalConfig();
                    detector.refresh();
                    response.put("type", "config");
                }
            } else if (command.equals("SET-LOCAL-CONFIG")) {
                // A missing field is passed on as null.
                String fixedNfc = request.has("fixednfc") ? request.get("fixednfc").asText() : null;
                String fixedEid = request.has("fixedeid") ? request.get("fixedeid").asText() : null;
                if (Simulator.USE_SIMULATOR) {
                    Simulator.setSimulatedConfig(fixedNfc, fixedEid);
                } else {
                    CardReaderAppConfigReader.saveLocalConfig(fixedNfc, fixedEid);
                    detector.refresh();
                }
                response.put("type", "config");
            } else if (command.equals("READEID")) {
                response.put("type", "eid");
                JsonNode eid = readEid();
                if (eid != null) {
                    response.put("eid", eid);
                } else {
                    // A null result, from the simulator or from the detector, is reported as an
                    // error with no eid field.
                    response.put("status", "error");
                }
            } // simulator command
            else if (command.equals("SIMULATE-NFC")) {
                String tag = request.has("nfc") ? request.get("nfc").asText() : null;
                // Without an nfc field the reply is a bare success with no type.
                if (tag != null) {
                    response.put("status", "success");
                    response.put("type", "nfc");
                    response.put("nfc", tag);
                }
            } else if (command.equals("SIMULATE-TERMINALS")) {
                Simulator.USE_SIMULATOR = true;
                JsonNode terminals = request.get("terminals");
                Simulator.setSimulatedTerminals(terminals);
                detector.refresh();
                response.put("type", "simulator-on");
            } else if (command.equals("SIMULATE-ENABLE")) {
                Simulator.USE_SIMULATOR = true;
                Simulator.simulatedTerminals = Simulator.defaultSimulatedTerminals.deepCopy();
                detector.refresh();
                response.put("type", "simulator-on");
            } else if (command.equals("SIMULATE-READEID")) {
                JsonNode eid = request.get("eid");
                Simulator.USE_SIMULATOR = true;
                // Stored even when null, which clears a previously simulated card so READEID then
                // answers with an error.
                Simulator.eid = eid;
                if (eid != null) {
                    response.put("status", "success");
                    response.put("type", "eid");
                    response.put("eid", eid);
                }
            } else if (command.equals("SIMULATE-DISABLE")) {
                Simulator.USE_SIMULATOR = false;
                detector.refresh();
                response.put("status", "success");
                response.put("type", "simulator-off");
            } else {
                response.put("status", "error");
                response.put("type", "native");
                response.put("message", "Unknown command");
            }

            sendMessage(response.toString());
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        var nativeHost = new NativeHost();
        nativeHost.init();

        if (nativeHost.run()) {
            openHelpPageInBrowser();
        }
    }

    private static void openHelpPageInBrowser() {
        String url = "https://help.example/nieuw";
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            System.err.println("Could not open browser: " + e.getMessage());
        }
    }

    // Method to send a length-prefixed message in native messaging; synchronized, so that a card
    // event pushed by a reader thread never interleaves with a reply or another event.
    private static synchronized void sendMessage(String jsonMessage) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters, and is little-endian like the
        // incoming one: "{}" is written as 02 00 00 00 followed by its 2 bytes.
        byte[] bytes = jsonMessage.getBytes(StandardCharsets.UTF_8);
        int len = bytes.length;
        System.out.write(len & 0xFF);
        System.out.write((len >> 8) & 0xFF);
        System.out.write((len >> 16) & 0xFF);
        System.out.write((len >> 24) & 0xFF);
        System.out.write(bytes);
        // Flush so the browser receives the message now, not when a buffer fills.
        System.out.flush();
    }

    @Override
    public void gotNfcCard(String id) {
        System.err.println("readNfc " + id);
        var rsp = mapper.createObjectNode();
        rsp.put("status", "success");
        rsp.put("type", "nfc");
        rsp.put("nfc", id);
        try {
            sendMessage(rsp.toString());
        } catch (IOException e) {
            Constants.LOG.warning("could not send nfc card");
            Constants.LOG.log(Level.SEVERE, null, e);
        }
    }

    @Override
    public void gotEidCard(ObjectNode eid) {
        System.err.println("readEid " + eid.get("insz"));
        var rsp = mapper.createObjectNode();
        rsp.put("status", "success");
        rsp.put("type", "eid");
        rsp.put("eid", eid);
        try {
            sendMessage(rsp.toString());
        } catch (IOException e) {
            Constants.LOG.warning("could not send eid card");
            Constants.LOG.log(Level.SEVERE, null, e);
        }
    }

    private JsonNode readEid() {
        // In simulator mode the physical reader is never consulted.
        if (Simulator.USE_SIMULATOR) {
            JsonNode eid = Simulator.eid;
            if (eid != null) {
                System.err.println(eid);
            }
            return eid;
        } else {
            return detector.getCurrentEidCard();
        }
    }

    @Override
    public void detectedEidReader(boolean b) {
        System.err.println("eid detected " + b);
    }

    @Override
    public void detectedNfcReader(boolean b) {
        System.err.println("nfc detected " + b);
    }

    private void addTerminals(ObjectNode rsp) {
        var terminalNodes = mapper.createArrayNode();
        // Attached before it is filled, so if listing fails the reply still holds the terminals
        // added so far plus an "error" field.
        rsp.put("terminals", terminalNodes);

        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();

            if (terminals == null) {
                terminals = new LinkedList<>();
            }

            terminals.forEach(t -> {
                // A terminal that matches neither the current eID nor the current NFC reader is
                // listed with its name only; if one terminal matches both, the NFC values
                // overwrite the eID ones.
                var terminalNode = mapper.createObjectNode();
                terminalNode.put("name", t.getName());
                detector.getCurrentEid().ifPresent(eid -> {
                    if (eid.getName().equalsIgnoreCase(t.getName())) {
                        terminalNode.put("type", "eid");
                        // "fixed" when the reader comes from the configuration, "autodetected"
                        // otherwise.
                        if (CardReaderAppConfig.fixedEidReader != null) {
                            terminalNode.put("configType", "fixed");
                        } else {
                            terminalNode.put("configType", "autodetected");
                        }
                        try {
                            terminalNode.put("cardPresent", eid.isCardPresent());
                        } catch (CardException e) {
                            // A terminal that cannot be queried is reported as having no card.
                            terminalNode.put("cardPresent", false);
                        }
                    }
                });
                detector.getCurrentNfc().ifPresent(nfc -> {
                    if (nfc.getName().equalsIgnoreCase(t.getName())) {
                        terminalNode.put("type", "nfc");
                        if (CardReaderAppConfig.fixedNfcReader != null) {
                            terminalNode.put("configType", "fixed");
                        } else {
                            terminalNode.put("configType", "autodetected");
                        }
                        try {
                            terminalNode.put("cardPresent", nfc.isCardPresent());
                        } catch (CardException e) {
                            terminalNode.put("cardPresent", false);
                        }
                    }
                });

                terminalNodes.add(terminalNode);
            });
        } catch (Exception ex) {
            rsp.put("error", ex.toString());
        }
    }

    private void addInfo(ObjectNode rsp) {
        rsp.put("appversion", System.getProperty("app.version"));
        rsp.put("javaversion", System.getProperty("java.version"));
        rsp.put("encoding", System.getProperty("file.encoding"));
        rsp.put("appcommit", System.getProperty("app.version.commitsha"));
        rsp.put("extversion", extVersion);
        // Unset system properties come out as JSON null.
        rsp.put("logfile", Constants.logFile());
        // directories
        AppDirs.describe().forEach(rsp::put);
        // diagnostics
        ArrayNode diagnostics = rsp.putArray("dirdiagnostics");
        AppDirs.diagnosticMessages().forEach(diagnostics::add);

    }
}
