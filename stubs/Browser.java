/*
 * Stand-in for the browser's part of native messaging. Run as `java stubs/Browser.java <host command...>`:
 * it starts the host, sends each non-empty line of its stdin (one JSON request) as one native message
 * (4-byte little-endian length, then the UTF-8 bytes), prints each message the host writes as one line,
 * and when its stdin ends closes the host's stdin and waits for the host to end.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Browser {

	public static void main(String[] args) throws Exception {
		Process host = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();

		Thread printer = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(host.getInputStream())) {
				for (;;) {
					byte[] message = new byte[Integer.reverseBytes(in.readInt())];
					in.readFully(message);
					System.out.println(new String(message, StandardCharsets.UTF_8));
					System.out.flush();
				}
			} catch (EOFException end) {
				// the host closed its stdout
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		});
		printer.start();

		OutputStream toHost = host.getOutputStream();
		BufferedReader requests = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = requests.readLine()) != null;) {
			if (line.isBlank()) {
				continue;
			}
			byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
			int length = bytes.length;
			toHost.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
			toHost.write(bytes);
			toHost.flush();
		}
		toHost.close();
		int exit = host.waitFor();
		printer.join();
		System.exit(exit);
	}
}
