/*
 * Starts ChangeDetection_py's gateway on a free port and speaks Py4J's text protocol to it over a
 * raw socket. The test builds a Java list, fills it by add calls, then calls detectTargetChange on
 * the entry point with the list. The data is the same drop case as ChangeDetectionTest, so 60 is
 * expected.
 */
package python;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Calls the gateway as a Python caller does, in Py4J's text protocol. */
public class ChangeDetection_pyTest {

	private BufferedReader in;
	private Writer out;

	/**
	 * Every command ends with an "e" line, and the reply is read as one line.
	 */
	private String send(String command) throws Exception {
		out.write(command + "\ne\n");
		out.flush();
		return in.readLine();
	}

	@Test
	public void gatewayAnswersDetectTargetChange() throws Exception {
		int port;
		// Binding port 0 lets the system choose an unused port, and closing the socket frees it
		// for the gateway.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The arguments are the detector's five constructor values followed by the port, and main
		// must return with the gateway still serving, because the test connects afterwards.
		ChangeDetection_py.main(new String[] { "0.5", "0.05", "200", "20", "0.4", String.valueOf(port) });

		try (Socket socket = new Socket("127.0.0.1", port)) {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new OutputStreamWriter(socket.getOutputStream());
			// A Python list reaches Java as a java.util.ArrayList filled by add calls.
			assertEquals("!ylo0", send("i\njava.util.ArrayList"));
			for (int i = 0; i < 120; i++)
				send("c\no0\nadd\nd" + (i < 60 ? 0.95 - i % 2 * 0.1 : 0.35 - i % 2 * 0.1));
			// Here "t" addresses the entry point and "ro0" passes the list by reference, and the
			// reply encodes the integer 60.
			assertEquals("!yi60", send("c\nt\ndetectTargetChange\nro0"));
			send("s");
		}
	}
}
