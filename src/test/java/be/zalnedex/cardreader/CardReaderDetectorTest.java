/*
 * Checks how the detector picks the eID and NFC readers from a list of terminals by the reader
 * names in the static config fields, which each test sets before it runs. The terminals are fakes
 * that carry only a name.
 */
package be.zalnedex.cardreader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CardReaderDetectorTest {

	/**
	 * The detector is built with null, so these tests reach only its choice of readers by name.
	 */
	private final CardReaderDetector detector = new CardReaderDetector(null);

	private final CardTerminal omnikey = terminal("HID OMNIKEY CardMan 5x21 00 00");
	private final CardTerminal acr38 = terminal("ACR38U-CCID 01 00");
	private final CardTerminal acr122 = terminal("ACS ACR122 0");
	private final CardTerminal other = terminal("Other Reader 00 00");

	/**
	 * The config fields are static and shared by every test in this JVM, so each test starts from
	 * these lists with no fixed reader.
	 */
	@BeforeEach
	void defaults() {
		CardReaderAppConfig.fixedEidReader = null;
		CardReaderAppConfig.fixedNfcReader = null;
		CardReaderAppConfig.eidReaders = List.of("ACR38U", "OMNIKEY CardMan 5x21");
		CardReaderAppConfig.nfcReaders = List.of("ACS ACR122 0", "ACR38U");
	}

	@Test
	void eidReaderIsFoundByAContainedListNameAndTheEarlierEntryWins() {
		// The first call finds the only terminal whose name contains the second list entry. The
		// second call picks the terminal matching the first entry even though it comes last, so
		// list order beats terminal order. Neither name in the third call contains an entry.
		assertEquals(Optional.of(omnikey), detector.getPriorityEidReader(List.of(other, omnikey), false));
		assertEquals(Optional.of(acr38), detector.getPriorityEidReader(List.of(other, omnikey, acr38), false));
		assertEquals(Optional.empty(), detector.getPriorityEidReader(List.of(other, acr122), false));
	}

	@Test
	void nfcReaderIsFoundOnlyByTheWholeName() {
		// A lowercase copy of the first NFC entry is still picked, so whole names are compared
		// without regard to case. The terminal whose name only starts with the second entry is
		// never picked.
		CardTerminal lowerCase = terminal("acs acr122 0");
		assertEquals(Optional.of(lowerCase), detector.getPriorityNfcReader(List.of(acr38, lowerCase), false));
		assertEquals(Optional.empty(), detector.getPriorityNfcReader(List.of(acr38, other), false));
	}

	@Test
	void fixedReaderIsFoundOnlyByItsWholeName() {
		// A fixed reader replaces the lists. The fixed eID name is in no list yet is picked, and
		// when it is absent nothing is, although listed readers are present. The fixed NFC name
		// matches no whole terminal name, so the NFC search is empty.
		CardReaderAppConfig.fixedEidReader = "Other Reader 00 00";
		CardReaderAppConfig.fixedNfcReader = "ACR38U";
		assertEquals(Optional.of(other), detector.getPriorityEidReader(List.of(acr38, omnikey, other), false));
		assertEquals(Optional.empty(), detector.getPriorityEidReader(List.of(acr38, omnikey), false));
		assertEquals(Optional.empty(), detector.getPriorityNfcReader(List.of(acr38, acr122), false));
	}

	/**
	 * Only the name is real: connect throws and no card is ever present, so the detector has to
	 * choose without touching a card.
	 */
	private static CardTerminal terminal(String name) {
		return new CardTerminal() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public Card connect(String protocol) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isCardPresent() {
				return false;
			}

			@Override
			public boolean waitForCardPresent(long timeout) {
				return false;
			}

			@Override
			public boolean waitForCardAbsent(long timeout) {
				return false;
			}
		};
	}
}
