/*
 * Stand-in for the game's score server, which is not available: a small HTTP server on localhost
 * that answers ui.game.ScoreSubmitter's GET /submit.asp?gi=&pn=&s=&sn=&gn=&an=&cn=&pt=&gt=&rs=.
 * It keeps the scores (sn) it has taken in memory and answers "OK<rank>", the rank being 1 + the
 * number of scores held that are higher, or "error ..." for a malformed request (a field missing,
 * or a count that is not a whole number of at least 0).
 * Start it with: java -cp target/classes scoreserver.ScoreServer [port] (8080 by default), and
 * name it to the game with the MIDlet property Score-Server: localhost:<port>.
 */
package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {
	private static final String[] FIELDS = {"gi", "pn", "s", "sn", "gn", "an", "cn", "pt", "gt", "rs"};
	private static final String[] COUNTS = {"sn", "gn", "an", "cn", "gt"};

	private final List<Long> scores = new ArrayList<Long>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = new ScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Score server on http://localhost:" + port + "/submit.asp");
	}

	/** Starts listening on localhost at the port (0 = any free one) and returns the port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/submit.asp", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply = answer(exchange.getRequestURI().getRawQuery());
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		for (String field : FIELDS) {
			if (!params.containsKey(field)) {
				return "error missing " + field;
			}
		}
		for (String field : COUNTS) {
			if (!params.get(field).matches("[0-9]{1,18}")) {
				return "error bad " + field;
			}
		}
		long score = Long.parseLong(params.get("sn"));
		scores.add(score);
		int rank = 1;
		for (long held : scores) {
			if (held > score) {
				rank++;
			}
		}
		return "OK" + rank;
	}
}
