/*
 * Stand-in server, shell part: the game's config service (a config body built from the request's
 * id) and the update service's MD5 of a served file (computed from the file under stubs/server/files).
 */
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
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
		server.createContext("/shell/md5", ex -> {
			File f = new File(StubServer.FILES, String.valueOf(StubServer.params(ex).get("file")));
			if (!f.isFile()) {
				StubServer.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			try {
				StringBuilder sb = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
					sb.append(String.format("%02x", b & 0xff));
				}
				StubServer.sendText(ex, sb.toString());
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new java.io.IOException(e);
			}
		});
	}
}
