/*
 * Stand-in for the Belgian eID library (be.belgium.eid), which no registry serves: reads the
 * identity, address and photo files of the card in a PC/SC terminal over javax.smartcardio.
 */
package be.belgium.eid.eidlib;

import be.belgium.eid.objects.IDAddress;
import be.belgium.eid.objects.IDData;
import be.belgium.eid.objects.IDPhoto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class BeID {

	private static final int IDENTITY_FILE = 0x4031;
	private static final int ADDRESS_FILE = 0x4033;
	private static final int PHOTO_FILE = 0x4035;

	/** Bytes asked for by each READ BINARY. */
	private static final int CHUNK = 0xFF;

	/** Month abbreviations as cards print them, in Dutch, French and German, January first. */
	private static final String[][] MONTHS = {
		{"JAN"}, {"FEB", "FEV", "FÉV"}, {"MAAR", "MARS", "MÄR"}, {"APR", "AVR"},
		{"MEI", "MAI"}, {"JUN", "JUIN"}, {"JUL", "JUIL"}, {"AUG", "AOUT", "AOÛT"},
		{"SEP", "SEPT"}, {"OKT", "OCT"}, {"NOV"}, {"DEC", "DÉC", "DEZ"}};

	private final String terminalName;
	private CardChannel channel;

	/** The second argument is accepted as callers pass it and not used here. */
	public BeID(String terminalName, boolean unused) {
		this.terminalName = terminalName;
	}

	public void connect() throws CardException {
		CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(terminalName);
		if (terminal == null) {
			throw new CardException("no terminal named " + terminalName);
		}
		channel = terminal.connect("*").getBasicChannel();
	}

	public IDData getIDData() throws CardException {
		Map<Integer, String> f = fields(readFile(IDENTITY_FILE));
		return new IDData(f.get(0x06), f.get(0x07), f.get(0x08), f.get(0x0A), f.get(0x0B),
				birthDate(f.get(0x0C)), f.get(0x0D));
	}

	public IDAddress getIDAddress() throws CardException {
		Map<Integer, String> f = fields(readFile(ADDRESS_FILE));
		return new IDAddress(f.get(0x01), f.get(0x02), f.get(0x03));
	}

	/** Null when the card has no photo file. */
	public IDPhoto getIDPhoto() throws CardException {
		return select(PHOTO_FILE) ? new IDPhoto(readSelected()) : null;
	}

	private byte[] readFile(int fileId) throws CardException {
		if (!select(fileId)) {
			throw new CardException(String.format("card has no file %04X", fileId));
		}
		return readSelected();
	}

	/** Selects 3F00/DF01/fileId: false when the card lacks the file (6A82). */
	private boolean select(int fileId) throws CardException {
		byte[] path = {0x3F, 0x00, (byte) 0xDF, 0x01, (byte) (fileId >> 8), (byte) fileId};
		int sw = channel.transmit(new CommandAPDU(0x00, 0xA4, 0x08, 0x0C, path)).getSW();
		if (sw == 0x6A82) {
			return false;
		}
		check(sw, "SELECT");
		return true;
	}

	/** Reads the selected file until the card answers 6B00 or returns less than asked. */
	private byte[] readSelected() throws CardException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (;;) {
			int offset = content.size();
			ResponseAPDU r = channel.transmit(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, CHUNK));
			if (r.getSW() == 0x6B00) {
				return content.toByteArray();
			}
			check(r.getSW(), "READ BINARY");
			content.writeBytes(r.getData());
			if (r.getData().length < CHUNK) {
				return content.toByteArray();
			}
		}
	}

	private static void check(int sw, String command) throws CardException {
		if (sw != 0x9000) {
			throw new CardException(String.format("%s failed: %04X", command, sw));
		}
	}

	/** TLV: a 1-byte tag, a 1-byte length, then the value in UTF-8. */
	private static Map<Integer, String> fields(byte[] file) {
		Map<Integer, String> fields = new HashMap<>();
		for (int i = 0; i + 1 < file.length; i += 2 + (file[i + 1] & 0xFF)) {
			fields.put(file[i] & 0xFF, new String(file, i + 2, file[i + 1] & 0xFF, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** Parses the date as printed on the card, "DD MMM YYYY", e.g. "14 MEI 1985". */
	private static Date birthDate(String printed) {
		String[] parts = printed.trim().split("\\s+");
		for (int month = 0; month < MONTHS.length; month++) {
			for (String name : MONTHS[month]) {
				if (name.equals(parts[1])) {
					return new GregorianCalendar(Integer.parseInt(parts[2]), Calendar.JANUARY + month,
							Integer.parseInt(parts[0])).getTime();
				}
			}
		}
		throw new IllegalArgumentException("unknown month in birth date " + printed);
	}
}
