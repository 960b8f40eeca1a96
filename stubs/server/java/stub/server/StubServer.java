/*
 * Stand-in server: plays, on 127.0.0.1:80, the game's login server, pay server, gift server, its
 * config and update service, the game SDK's sign-in/pay service and the carriers' billing, and
 * serves the files in stubs/server/files under /files/.
 * stubs/hosts points the host names the code calls at this machine. Answers are computed from
 * the request. Every order stays unpaid; a test may mark one paid with markPaid(orderNo), or
 * take the server down with stop() (the next start() brings it back).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class StubServer {
	public static final File FILES = new File("stubs/server/files");
	private static HttpServer server;
	private static final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());

	private StubServer() {
	}

	/** Starts the server once per JVM. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/files/", ex -> {
			File f = new File(FILES, ex.getRequestURI().getPath().substring("/files/".length()));
			if (f.isFile()) {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		// each area registers its endpoints here
		LoginService.register(server);
		ShellService.register(server);
		GiftService.register(server);
		PayService.register(server);
		SdkService.register(server);
		CarrierService.register(server);
		server.start();
	}

	/** A test's own call: the server is down (connections refused) until the next start(). */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	/** A test's own call: the billing stand-in then reports this order as paid. */
	public static void markPaid(String orderNo) {
		paidOrders.add(orderNo);
	}

	public static boolean isPaid(String orderNo) {
		return paidOrders.contains(orderNo);
	}

	/** Query string and url-encoded body parameters of the request. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		for (String part : new String[] {ex.getRequestURI().getRawQuery(), body}) {
			if (part == null) {
				continue;
			}
			for (String kv : part.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void sendText(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
