/*
 * Receives reader detection changes and read cards; the detector calls the detected methods from
 * its scanning thread.
 */
package be.zalnedex.cardreader;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface CardReaderListener {

    void detectedEidReader(boolean detected);
    void detectedNfcReader(boolean detected);

    void gotNfcCard(String card);
    void gotEidCard(ObjectNode card);

}
