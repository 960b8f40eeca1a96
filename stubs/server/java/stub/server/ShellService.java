/*
 * Stand-in server, shell part: the game's config service (a config body built from the request's
 * id). The update service's apk and the other downloads are the files StubServer serves.
 */
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

final class ShellService {
	private ShellService() {
	}

	static void register(HttpServer server) {
		server.createContext("/shell/config", ex -> {
			Map<String, String> p = StubServer.params(ex);
			if (p.get("id") == null) {
				StubServer.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			StubServer.sendText(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config id=\"" + p.get("id")
					+ "\" query=\"" + ex.getRequestURI().getRawQuery().replace("&", "&amp;") + "\"/>");
		});
	}
}
