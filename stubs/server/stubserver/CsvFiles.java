/*
 * Part of the stand-in REST server (stubs/server): a plain web host for the CSV files that CSV
 * layers download. GET /csv/<name> answers the file stubs/data/csv/<name> as text/csv, and 404 for
 * a file that is not there.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class CsvFiles {

	/** Serves the files of the data folder's csv folder under /csv/ on the server. */
	static void register(HttpServer server, File dataDir) {
		File folder = new File(dataDir, "csv");
		server.createContext("/csv/", exchange -> serve(exchange, folder));
	}

	private static void serve(HttpExchange exchange, File folder) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/csv/".length());
		File file = new File(folder, name);
		boolean found = !name.contains("/") && !name.startsWith(".") && file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath()) : ("File " + name + " not found").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", found ? "text/csv; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
