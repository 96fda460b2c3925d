/*
 * Stand-in for the two outside hosts the program talks to, which can't be reached here: the
 * vendor's server (/auction/ping.jsp, /auction/online.jsp, /auction/validate.jsp) and the auction
 * site's item pages. It is not the vendor's code. The program reaches it as its HTTP proxy
 * (proxy.html: http, 127.0.0.1, PORT), so requests arrive with the whole address as their URI.
 *
 *   java stubs/StandInServer.java PORT PAGES_FOLDER
 *
 * validate.jsp stands in for a licence server and always refuses.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private static final Map<String, String> onlineIds = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File pages = new File(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, pages);
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e));
			}
		});
		server.start();
		System.out.println("stand-in listening on 127.0.0.1:" + port + ", pages from " + pages.getAbsolutePath());
	}

	private static void handle(HttpExchange exchange, File pages) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
		if (path.endsWith("/auction/ping.jsp")) {
			String client = form.getOrDefault("client", "");
			String token = tokens.computeIfAbsent(client, c -> UUID.randomUUID().toString().replace("-", ""));
			sendJson(exchange, 200, "{\"appToken\":\"" + token + "\"}", "{}");
		} else if (path.endsWith("/auction/online.jsp")) {
			String authorizeId = form.getOrDefault("authorizeId", "");
			String ids = form.getOrDefault("ids", "");
			if (!ids.isEmpty()) {
				onlineIds.put(authorizeId, ids);
			}
			System.out.println("online authorizeId=" + authorizeId + " ids=" + onlineIds.get(authorizeId)
					+ (ids.isEmpty() ? " (unchanged)" : ""));
			sendJson(exchange, 200, "{}", "{}");
		} else if (path.endsWith("/auction/validate.jsp")) {
			sendJson(exchange, 403, "{}", "{\"doAction\":\"授权被拒绝:" + form.getOrDefault("doAction", "") + "\"}");
		} else {
			File page = new File(pages, path.substring(path.lastIndexOf('/') + 1));
			if (path.endsWith("/") || !page.isFile()) {
				send(exchange, 404, "text/plain; charset=UTF-8", "not found: " + exchange.getRequestURI());
			} else {
				send(exchange, 200, "text/html; charset=UTF-8", Files.readString(page.toPath()));
			}
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void sendJson(HttpExchange exchange, int code, String messages, String errors) throws IOException {
		send(exchange, 200, "application/json; charset=UTF-8",
				"{\"code\":" + code + ",\"messages\":" + messages + ",\"errors\":" + errors + "}");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream output = exchange.getResponseBody();
		output.write(bytes);
		output.close();
	}
}
