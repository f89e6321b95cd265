/*
 * Polls the smart card terminals on its own thread and keeps one eID and one NFC terminal
 * selected, each served by a daemon reader thread. run rescans every ten seconds or when refresh
 * wakes it. Each scan ranks the terminals against the names in CardReaderAppConfig; on a change it
 * disconnects the old reader, starts a new one and reports the new state to the listener. In
 * simulator mode a scan only tears down running readers.
 */
package be.zalnedex.cardreader;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class CardReaderDetector implements Runnable {

	private final CardReaderListener listener;

	/**
	 * The selected terminals, empty when none; a change is found by comparing them with the newest
	 * pick through Optional.equals.
	 */
	private Optional<CardTerminal> eid = Optional.empty();
	private Optional<CardTerminal> nfc = Optional.empty();

	private NfcReader nfcReader;

	private EidReader eidReader;

	private Object lock = new Object();

	CardReaderDetector(CardReaderListener listener) {
		this.listener = listener;
	}

	/**
	 * Wakes run only while it waits; a call made during a scan is not remembered, so the next scan
	 * then comes after the full ten seconds.
	 */
	public void refresh() {
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	@Override
	public void run() {
		do {
			TerminalFactory factory = TerminalFactory.getDefault();
			scanTerminals(factory);

			try {
				synchronized (this.lock) {
					// Ten seconds; an interrupt ends the loop through a RuntimeException, which
					// stops this thread.
					this.lock.wait(1000 * 10);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (true);
	}

	public Optional<CardTerminal> getCurrentNfc() {
		return this.nfc;
	}

	public Optional<CardTerminal> getCurrentEid() {
		return this.eid;
	}
	
	public ObjectNode getCurrentEidCard(){
		if (this.eidReader!=null){
		   return this.eidReader.getCurrentEid();
		}
		else {
			return null;
		}
	}

	private void scanTerminals(TerminalFactory factory) {
		if (Simulator.USE_SIMULATOR) {
			// Readers are dropped without calling the listener, so it keeps the last reported
			// detection state.
			if (eid.isPresent() && eidReader != null) {
				eidReader.disconnect();
				eidReader = null;
				eid = Optional.empty();
			}
			if (nfc.isPresent() && nfcReader != null) {
				nfcReader.disconnect();
				nfcReader = null;
				nfc = Optional.empty();
			}
			return;
		}
		try {

			List<CardTerminal> terminals = new LinkedList<>();

			try {
				// On failure the empty list is kept, so both picks become empty and any running
				// readers are disconnected.
				terminals = factory.terminals().list();
			} catch (CardException ex) {
				// Do not break the flow, continue without terminals
				System.err.println("Exception retrieving terminals, assuming no terminal available: " + ex.getMessage());
			}

			Optional<CardTerminal> selectedEid = getPriorityEidReader(terminals,false);
			Optional<CardTerminal> selectedNfc = getPriorityNfcReader(terminals,false);

			//detect new Eid Reader
			if (!selectedEid.equals(eid)) {

				if (selectedEid.isPresent()) {
					System.err.println("New EID Reader connected: " + selectedEid.get().getName());
				} else {
					// Reached only when the pick is empty, so eid is present here, since two empty
					// Optionals are equal.
					System.err.println("EID Reader disconnected: " + eid.get().getName());
				}
				if (eid.isPresent()) {
					if (eidReader != null) {
						eidReader.disconnect();
					}
				}
				this.eid = selectedEid;
				if (eid.isPresent()) {
					eidReader = new EidReader(listener,selectedEid.get());
					eidReader.setDaemon(true);
					eidReader.start();
				}

				// Called on this thread once per change, with true when a new reader was started.
				notifyEidDetected(eid.isPresent());
			}

			//detect new Nfc Reader
			if (!selectedNfc.equals(nfc)) {

				if (selectedNfc.isPresent()) {
					System.err.println("New NFC Reader connected: " + selectedNfc.get().getName());
				} else {
					System.err.println("NFC Reader disconnected: " + nfc.get().getName());
				}
				if (nfc.isPresent()) {
					if (nfcReader != null) {
						nfcReader.disconnect();
					}
				}
				this.nfc = selectedNfc;
				if (nfc.isPresent()) {
					nfcReader = new NfcReader(listener,selectedNfc.get());
					nfcReader.setDaemon(true);
					nfcReader.start();
				}

				notifyNfcDetected(nfc.isPresent());
			}

		} catch (Exception ex) {
			System.err.println("Major Cardexception noted: " +  ex);
		}

	}

	private void notifyNfcDetected(boolean detected) {
		listener.detectedNfcReader(detected);
	}

	private void notifyEidDetected(boolean detected) {
		listener.detectedEidReader(detected);
	}

	public Optional<CardTerminal> getPriorityEidReader(List<CardTerminal> cardTerminals,boolean cardMustBePresent) {
		return getPriorityReader(cardTerminals,cardMustBePresent,t -> eidReaderIndex(t));
	}

	public Optional<CardTerminal> getPriorityNfcReader(List<CardTerminal> cardTerminals,boolean cardMustBePresent) {
		return getPriorityReader(cardTerminals,cardMustBePresent,t -> nfcReaderIndex(t));
	}

	private Optional<CardTerminal> getPriorityReader(List<CardTerminal> cardTerminals,boolean cardMustBePresent, ToIntFunction<? super CardTerminal> mapper) {
		// With cardMustBePresent false every terminal passes; otherwise a terminal whose card
		// check throws counts as having no card.
		Predicate<CardTerminal> cardMustBePresentFilter = t->true;
		if (cardMustBePresent) {
			cardMustBePresentFilter =t -> {
				try {
					return t.isCardPresent();
				} catch (CardException ex) {
					return false;
				}
			};
		}
		// Negative ranks are dropped and the lowest rank wins; sorted is stable, so ties keep the
		// order of the terminal list. For example, ranks 2, -1, 0 pick the third terminal.
		return cardTerminals.stream().
				filter(cardMustBePresentFilter).
				filter(t -> mapper.applyAsInt(t) > -1).sorted((t1, t2) ->
				Integer.compare(mapper.applyAsInt(t1), mapper.applyAsInt(t2))).findFirst();
	}

	public int eidReaderIndex(CardTerminal t) {

		// A fixed name replaces the list: an exact case-insensitive match ranks 0, anything else
		// -1.
		if (CardReaderAppConfig.fixedEidReader != null) {
			if (t.getName().equalsIgnoreCase(CardReaderAppConfig.fixedEidReader)) {
				return 0;
			} else {
				return -1;
			}
		} else {
			// Ranks by the first list entry found as a case-insensitive substring of the terminal
			// name; with list [A, B], terminal "x b 0" gets rank 1.
			return CardReaderAppConfig.eidReaders.stream().
					filter(eidName -> t.getName().toLowerCase().contains(eidName.toLowerCase())).
					mapToInt(eidName -> CardReaderAppConfig.eidReaders.indexOf(eidName)).findFirst().orElse(-1);
		}
	}

	public int nfcReaderIndex(CardTerminal t) {

		if (CardReaderAppConfig.fixedNfcReader != null) {
			if (t.getName().equalsIgnoreCase(CardReaderAppConfig.fixedNfcReader)) {
				return 0;
			} else {
				return -1;
			}
		} else {
			// Unlike eID, NFC names must match the whole terminal name, ignoring case.
			return CardReaderAppConfig.nfcReaders.stream().
					filter(nfcName -> t.getName().equalsIgnoreCase(nfcName)).
					mapToInt(nfcName -> CardReaderAppConfig.nfcReaders.indexOf(nfcName)).findFirst().orElse(-1);
		}
	}

	
}
