// Stand-in for the game's score server, which cannot be had: not the real service. It keeps the
// submitted scores in memory and answers the global scorecard with them. Start it by hand with
// `java stubs/ScoreServer.java PORT`; the emulator's JVM reaches it as its HTTP proxy.
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	private static final List<String[]> scores = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/backend/submitscore.asp", exchange -> {
			Map<String, String> query = query(exchange);
			synchronized (scores) {
				scores.add(new String[] {query.get("name"), query.get("score")});
				scores.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
			}
			reply(exchange, "OK");
		});
		server.createContext("/backend/globalhighscore1.asp", exchange -> {
			StringBuilder body = new StringBuilder();
			synchronized (scores) {
				for (String[] row : scores)
					body.append(row[0]).append('-').append(row[1]).append("~~");
				body.append('{').append(scores.size());
			}
			reply(exchange, body.toString());
		});
		server.start();
		System.out.println("score server on 127.0.0.1:" + args[0]);
	}

	private static Map<String, String> query(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return values;
	}

	private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
