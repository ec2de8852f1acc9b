/*
 * Stand-in for the local server program, in local-server mode (started by
 * stubs/localserver/runtimeLauncher): it reads the licence lines the client writes to its stdin
 * (the licence, the extension count in hex, each extension). No licence can be validated here, so
 * the licence check refuses every licence with the message the client looks for, and the program
 * exits.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LocalServerProcess {

	/**
	 * @param args the client's arguments (appPid=, onLinux, AppStateDir=, DataDir=); not used.
	 */
	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
		String licence = in.readLine();
		String count = in.readLine();
		int extensions = count == null || count.trim().isEmpty() ? 0 : Integer.parseInt(count.trim(), 16);
		for (int i = 0; i < extensions; i++) {
			in.readLine();
		}
		System.out.println(licence == null || licence.isEmpty() ? "Message : No license provided" : "Invalid license provided");
		System.exit(1);
	}
}
