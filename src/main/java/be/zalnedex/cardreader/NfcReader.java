package be.zalnedex.cardreader;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Watches one terminal for NFC cards on its own thread and reports each card's UID to the listener
 * as a hex string.
 */
public class NfcReader extends Thread {

    private final CardTerminal terminal;
    private final CardReaderListener listener;
    private volatile boolean disconnected = false;

    public NfcReader(CardReaderListener listener, CardTerminal terminal) {
        this.listener = listener;
        this.terminal = terminal;
    }

    @Override
    public void run() {
        while (!disconnected) {
            try {
                // wait up to 10 seconds for a new card to be inserted
                terminal.waitForCardPresent(10000);
                // waitForCardPresent also returns on timeout, so presence is checked again before
                // connecting.
                if (terminal.isCardPresent()) {
                    System.err.println("I got a card...");
                    // "*" accepts whichever protocol the card offers.
                    Card card = terminal.connect("*");
                    CardChannel basicChannel = card.getBasicChannel();
                    System.err.println("channel = " + basicChannel);
                    // GET DATA command for the card UID
                    byte[] bc = new byte[5];
                    bc[0] = (byte) 0xFF;
                    bc[1] = (byte) 0xCA;
                    bc[2] = (byte) 0x00;
                    bc[3] = (byte) 0x00;
                    bc[4] = (byte) 0x00;
                    CommandAPDU comm = new CommandAPDU(bc);
                    ResponseAPDU response;
                    try {
                        response = basicChannel.transmit(comm);
                    } finally {
                        // The UID is in the response, so the connection is released now, also
                        // when the transmit fails.
                        card.disconnect(false);
                    }
                    byte[] b = response.getData();
                    // getData leaves out the two status bytes, so only the returned data is
                    // converted.
                    String id = hex2String(b);
                    listener.gotNfcCard(id);

                    // now wait until the card is removed
                    System.err.println("waiting for card to be removed...");
                    // Blocks until the card is removed, so each card is reported once and
                    // disconnect() waits for the removal.
                    terminal.waitForCardAbsent(Long.MAX_VALUE);
                    System.err.println("card removed...");
                }
            } catch (CardException ex) {
                // perhaps there is no card reader available or the card reader was disconnected
                // or the card reader is in use by a different process
                Logger.getLogger(NfcReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.err.println("NfcReader is done.");

    }

    public void disconnect() {
        System.err.println("Disconnecting nfcreader " + terminal.getName());
        disconnected = true;
    }

    /**
     * Two uppercase hex digits per byte, e.g. {0x04, (byte) 0xA1} gives "04A1"; an empty array
     * gives "".
     */
    public static String hex2String(byte[] b) {
        String result = "";
        for (byte by : b) {
            result += String.format("%02X", by);
        }
        return result;
    }

}
