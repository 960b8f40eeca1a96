/*
 * Stand-in for the game's third-party login server: the entry url (get_third_entry.php) lists the
 * token urls as url="..." attributes; a token url checks the sorted-parameter signature and trades
 * the SDK's sid (oid) for a game token derived from it, or answers a non-zero status with msg.
 * A sid counts only once the SDK's stand-in service has issued it (issued(sid)).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LoginService {
	private static final Set<String> SIDS = Collections.synchronizedSet(new HashSet<String>());
	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	private LoginService() {
	}

	static void register(HttpServer server) {
		server.createContext("/get_third_entry.php", ex -> xml(ex, "<entry><item url=\"http://entry.example/token/1.php\"/>"
				+ "<item url=\"http://entry.example/token/2.php\"/></entry>"));
		server.createContext("/token/", LoginService::token);
	}

	/** The SDK's sign-in service hands this sid to a client (returns it). */
	public static String issued(String sid) {
		SIDS.add(sid);
		return sid;
	}

	/** The token the server gives for a sid and game. */
	public static String tokenFor(String oid, String gameid) {
		return md5("token|" + oid + "|" + gameid);
	}

	private static void token(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		// the client signs the sorted key=value pairs as it builds them, before the url encodes them
		List<String> parts = new ArrayList<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("sig")) {
				parts.add(e.getKey() + "=" + e.getValue());
			}
		}
		Collections.sort(parts);
		String oid = p.get("oid");
		if (!md5(String.join("", parts) + "secret=%s").equals(p.get("sig"))) {
			xml(ex, "<result status=\"2\" msg=\"签名错误\"/>");
		} else if (oid == null || !SIDS.contains(oid)) {
			xml(ex, "<result status=\"3\" msg=\"登录凭证无效(" + oid + ")\"/>");
		} else {
			xml(ex, "<result status=\"0\" token=\"" + tokenFor(oid, p.get("gameid")) + "\"/>");
		}
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		StubServer.send(ex, 200, "text/xml; charset=utf-8", (XML + body).getBytes(StandardCharsets.UTF_8));
	}

	static String md5(String s) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, b));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
