/*
 * Stand-in for a card in a reader: a client of vsmartcard-vpcd, the virtual reader driver of pcscd.
 *   java stubs/VirtualCard.java eid <port> <person.properties> [<photo file>]
 *   java stubs/VirtualCard.java nfc <port> <UID in hex>
 * The card is in the reader while this program runs, and taken out when it is stopped (Ctrl-C or kill).
 * Each message to and from vpcd is a 2-byte big-endian length, then that many bytes: one byte is a
 * control (00 power off, 01 power on, 02 reset, 04 asks for the ATR), more is a command APDU.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

public class VirtualCard {

	private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/** The eID card's files by path, e.g. "3F00DF014031". */
	private static final Map<String, byte[]> files = new HashMap<>();
	private static byte[] selected;
	/** The NFC card's UID; null for an eID card. */
	private static byte[] uid;

	public static void main(String[] args) throws Exception {
		if (args[0].equals("eid")) {
			Properties person = new Properties();
			try (Reader in = Files.newBufferedReader(Path.of(args[2]), StandardCharsets.UTF_8)) {
				person.load(in);
			}
			files.put("3F00DF014031", tlv(person, 0x06, "nationalnumber", 0x07, "name", 0x08, "firstnames",
					0x0A, "nationality", 0x0B, "birthplace", 0x0C, "birthdate", 0x0D, "sex"));
			files.put("3F00DF014033", tlv(person, 0x01, "street", 0x02, "zip", 0x03, "municipality"));
			if (args.length > 3) {
				files.put("3F00DF014035", Files.readAllBytes(Path.of(args[3])));
			}
		} else {
			uid = HEX.parseHex(args[2]);
		}

		try (Socket vpcd = new Socket("127.0.0.1", Integer.parseInt(args[1]))) {
			DataInputStream in = new DataInputStream(vpcd.getInputStream());
			DataOutputStream out = new DataOutputStream(vpcd.getOutputStream());
			System.err.println("card inserted in the reader on port " + args[1]);
			for (;;) {
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				byte[] answer = message.length > 1 ? respond(message) : message[0] == 0x04 ? ATR : null;
				if (answer != null) {
					out.writeShort(answer.length);
					out.write(answer);
					out.flush();
				}
			}
		}
	}

	private static byte[] respond(byte[] apdu) {
		int ins = apdu[1] & 0xFF;
		if (uid != null) {
			// GET DATA, the UID: FF CA 00 00 00
			return apdu[0] == (byte) 0xFF && ins == 0xCA ? withStatus(uid, 0x9000) : withStatus(new byte[0], 0x6D00);
		}
		if (ins == 0xA4 && apdu[2] == 0x08 && apdu.length > 5) {
			// SELECT by path: the path is the command's data
			selected = files.get(HEX.formatHex(apdu, 5, 5 + (apdu[4] & 0xFF)));
			return withStatus(new byte[0], selected == null ? 0x6A82 : 0x9000);
		}
		if (ins == 0xB0 && selected != null) {
			int offset = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
			int wanted = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
			int left = selected.length - offset;
			if (left <= 0) {
				return withStatus(new byte[0], 0x6B00);
			}
			if (wanted > left) {
				return withStatus(new byte[0], 0x6C00 | left);
			}
			return withStatus(Arrays.copyOfRange(selected, offset, offset + wanted), 0x9000);
		}
		return withStatus(new byte[0], 0x6D00);
	}

	/** Tag, 1-byte length and UTF-8 value for each tag and property key pair. */
	private static byte[] tlv(Properties person, Object... tagsAndKeys) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int i = 0; i < tagsAndKeys.length; i += 2) {
			byte[] value = person.getProperty((String) tagsAndKeys[i + 1], "").getBytes(StandardCharsets.UTF_8);
			file.write((Integer) tagsAndKeys[i]);
			file.write(value.length);
			file.writeBytes(value);
		}
		return file.toByteArray();
	}

	private static byte[] withStatus(byte[] data, int sw) {
		byte[] response = Arrays.copyOf(data, data.length + 2);
		response[data.length] = (byte) (sw >> 8);
		response[data.length + 1] = (byte) sw;
		return response;
	}
}
