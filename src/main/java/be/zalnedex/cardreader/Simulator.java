package be.zalnedex.cardreader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Static state behind the SIMULATE-* commands; while USE_SIMULATOR is true, the host answers
 * terminal, config and eID requests from here.
 */
public class Simulator {

    private final static ObjectMapper mapper = new ObjectMapper();

    public static boolean USE_SIMULATOR = false;
    public static JsonNode eid = null;
    public static ArrayNode simulatedTerminals = mapper.createArrayNode();
    public static ArrayNode defaultSimulatedTerminals;

    static {
        ObjectNode eid = mapper.createObjectNode();
        eid.put("name", "EID Simulator");
        eid.put("type", "eid");
        eid.put("configType", "fixed");
        // Static initializers run in textual order, so eid is still null here and the simulated
        // eID reader starts with no card.
        eid.put("cardPresent", Simulator.eid != null);
        simulatedTerminals.add(eid);

        ObjectNode nfc = mapper.createObjectNode();
        nfc.put("name", "NFC Simulator");
        nfc.put("type", "nfc");
        nfc.put("configType", "fixed");
        nfc.put("cardPresent", true);
        simulatedTerminals.add(nfc);

        defaultSimulatedTerminals = simulatedTerminals.deepCopy();
    }

    /**
     * A null argument leaves terminals of that kind untouched.
     */
    public static void setSimulatedConfig(String fixedNfc, String fixedEid) {
        for (JsonNode t : simulatedTerminals) {
            // Every list this class builds holds objects with a name, which this cast and the get
            // below rely on.
            var node = (ObjectNode) t;
            String name = node.get("name").asText();

            // A name equal to both arguments becomes the NFC reader.
            if (name.equals(fixedNfc)) {
                // nfc matches name to be set, configured type
                node.put("type", "nfc");
                node.put("configType", "fixed");
            } else if (name.equals(fixedEid)) {
                // eid matches name to be set, configured type
                node.put("type", "eid");
                node.put("configType", "fixed");
            } else if (node.has("type")) {
                // clear an earlier assignment of a type that is now fixed to another terminal
                if (fixedNfc != null && node.get("type").asText().equals("nfc")) {
                    node.remove("type");
                    node.remove("configType");
                } else if (fixedEid != null && node.get("type").asText().equals("eid")) {
                    node.remove("type");
                    node.remove("configType");
                }

            }
        }
    }

    public static void setSimulatedTerminals(JsonNode terminals) {
        // reset before adding terminals
        ArrayNode newTerminals = mapper.createArrayNode();
        // A missing or non-array value gives an empty terminal list.
        if (terminals != null && terminals.isArray()) {
            for (JsonNode t : terminals) {
                // we expect a name and optionally a type
                var node = mapper.createObjectNode();
                // Each entry needs a "name" field, because asText is called on the result of get.
                node.put("name", t.get("name").asText());

                // just send type and configType if we got a type
                JsonNode typeNode = t.get("type");
                if (typeNode != null && !typeNode.isNull()) {
                    node.put("type", typeNode.asText());
                    // A type taken from the request is reported as autodetected, never as fixed.
                    node.put("configType", "autodetected");
                }
                // always set cardPresent
                node.put("cardPresent", false);
                newTerminals.add(node);
            }
        }
        simulatedTerminals = newTerminals;
    }
}
