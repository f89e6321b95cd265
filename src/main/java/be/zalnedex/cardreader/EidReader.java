package be.zalnedex.cardreader;

import be.belgium.eid.eidlib.BeID;
import be.belgium.eid.objects.IDAddress;
import be.belgium.eid.objects.IDData;
import be.belgium.eid.objects.IDPhoto;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Watches one terminal for eID cards on its own thread and passes each card that reads
 * successfully to the listener.
 */
public class EidReader extends Thread {

    private final static ObjectMapper mapper = new ObjectMapper();

    private ObjectNode currentEid;
    private final CardTerminal terminal;
    private final CardReaderListener listener;
    private volatile boolean disconnected = false;

    public EidReader(CardReaderListener listener, CardTerminal terminal) {
        this.listener = listener;
        this.terminal = terminal;
    }

    public ObjectNode getCurrentEid() {
        return currentEid;
    }

    @Override
    public void run() {
        while (!disconnected) {
            try {
                // wait up to 10 seconds for a new card to be inserted
                terminal.waitForCardPresent(10000);
                // waitForCardPresent also returns when the 10 second timeout passes, so presence
                // is checked again; the timeout lets the loop see disconnect() at least every 10
                // seconds while no card is inserted.
                if (terminal.isCardPresent()) {
                    // get the new card
                    currentEid = readEid(terminal.getName());
                    if (currentEid != null) {
                        listener.gotEidCard(currentEid);
                    }

                    // now, keep the card present until it is absent again
                    System.err.println("waiting for EID card to be removed...");
                    // Blocks until the card is removed, so disconnect() only takes effect after
                    // the current card is taken out.
                    terminal.waitForCardAbsent(Long.MAX_VALUE);
                    // With no card inserted, getCurrentEid returns null.
                    currentEid = null;
                    System.err.println("card removed...");
                }
            } catch (CardException ex) {
                // perhaps there is no card reader available or the card reader was disconnected
                // or the card reader is in use by a different process
                Logger.getLogger(EidReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.err.println("EidReader is done.");
    }

    public void disconnect() {
        System.err.println("Disconnecting eidreader " + terminal.getName());
        disconnected = true;
    }

    /**
     * Any exception while connecting or reading makes this return null, so callers must handle a
     * missing result.
     */
    private ObjectNode readEid(String terminalName) {
        System.err.println("USING " + terminalName + " AS EID READER");
        BeID beID = new BeID(terminalName, false);
        try {
            beID.connect();
            IDData data = beID.getIDData();
            IDAddress address = beID.getIDAddress();
            String firstName = data.get1stFirstname();
            if (firstName != null) {
                // Each apostrophe becomes backslash-apostrophe, e.g. "O'Brien" becomes "O\'Brien";
                // the other free-text fields get the same escaping, but the national number, birth
                // date and gender do not.
                firstName = firstName.replaceAll("'", "\\\\'");
            }
            String name = data.getName();
            if (name != null) {
                name = name.replaceAll("'", "\\\\'");
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String dob = sdf.format(data.getBirthDate());
            String insz = data.getNationalNumber();
            String pob = data.getBirthPlace();
            if (pob != null) {
                pob = pob.replaceAll("'", "\\\\'");
            }
            String nationality = data.getNationality();
            if (nationality != null) {
                nationality = nationality.replaceAll("'", "\\\\'");
            }
            String gender = String.valueOf(data.getSex());
            String zip = address.getZipCode();
            if (zip != null) {
                zip = zip.replaceAll("'", "\\\\'");
            }
            String city = address.getMunicipality();
            if (city != null) {
                city = city.replaceAll("'", "\\\\'");
            }
            String street = address.getStreet();
            if (street != null) {
                street = street.replaceAll("'", "\\\\'");
            }

            IDPhoto photo = beID.getIDPhoto();
            // A card without a photo yields an empty string, not a missing field.
            String picBase64 = "";
            if (photo != null) {
                byte[] pic = photo.getPhoto();
                if (pic != null) {
                    picBase64 = Base64.getEncoder().encodeToString(pic);
                }
            }

            ObjectNode eid = mapper.createObjectNode();
            eid.put("firstname", firstName);
            eid.put("lastname", name);
            eid.put("insz", insz);
            eid.put("dob", dob);
            eid.put("pob", pob);
            eid.put("gender", gender);
            eid.put("nationality", nationality);
            eid.put("street", street);
            eid.put("zip", zip);
            eid.put("city", city);
            eid.put("picture", picBase64);
            System.err.println(eid);
            return eid;
        } catch (Exception ex) {
            Constants.LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

}
