/*
 * Stand-in for the game SDK's sign-in and pay service (host sdk.example): its JSON API
 * ({"code":0,"msg":"","data":{...}}) and its H5 login, bind and pay pages. Codes, openids,
 * access tokens, sids and order numbers are derived from the request. A page's result is a
 * redirect to the caller's redirect_uri. Each pay is a new order of its token; it is unpaid unless
 * a test marked it (StubServer.markPaid).
 * The service's own settings for the game (bind rules, float view) are set by rules(...).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SdkService {
	private static volatile boolean mobileRequired, identRequired;
	private static volatile String floatView = "切换账号";
	private static final Map<String, String> codes = new ConcurrentHashMap<>();
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();
	private static final Map<String, String> orders = new ConcurrentHashMap<>();
	private static final AtomicInteger orderSeq = new AtomicInteger();
	private static final Set<String> mobiles = ConcurrentHashMap.newKeySet(), idents = ConcurrentHashMap.newKeySet();

	private SdkService() {
	}

	/** The service's settings for the game: bind rules and the float view ("" = off; on by default). */
	public static void rules(boolean mobile, boolean ident, String floatViewConfig) {
		mobileRequired = mobile;
		identRequired = ident;
		floatView = floatViewConfig;
	}

	static void register(HttpServer server) {
		server.createContext("/api/config", api(p -> data("mobile_required", mobileRequired ? 1 : 0, "ident_required", identRequired ? 1 : 0,
				"float_view", floatView.isEmpty() ? 0 : 1, "float_view_config", floatView, "h5_task_entry", "http://sdk.example/h5/task?pkg=" + p.get("pkg"))));
		server.createContext("/app/authorize", api(p -> data("code", codeFor(p.get("user")))));
		server.createContext("/api/login_info", api(p -> {
			String user = p.get("code") == null ? null : codes.remove(p.get("code"));
			if (user == null) {
				return error("code无效");
			}
			String openid = "o" + sha("openid:" + user);
			String token = "t" + sha(p.get("code") + openid);
			tokens.put(token, openid);
			return data("access_token", token, "openid", openid, "mobile_status", mobiles.contains(openid) ? 1 : 0,
					"ident_status", idents.contains(openid) ? 1 : 0, "sid", sid(token));
		}));
		server.createContext("/api/sid", api(p -> openid(p) == null ? error("access_token无效") : data("sid", sid(p.get("access_token")))));
		server.createContext("/api/login", api(p -> openid(p) == null ? error("access_token无效") : data()));
		server.createContext("/api/pay_status", api(p -> {
			String orderNo = String.valueOf(p.get("order_no"));
			boolean issued = p.get("access_token") != null && p.get("access_token").equals(orders.get(orderNo));
			return issued && StubServer.isPaid(orderNo) ? data("order_no", orderNo) : error("订单未支付");
		}));
		server.createContext("/api/pos", api(p -> data("exit_text", "休息一下？确定要退出游戏吗？")));
		server.createContext("/api/splash", api(p -> data("url", "http://sdk.example/files/sdk_splash_" + ("port".equals(p.get("orientation")) ? "port" : "land") + ".png")));
		server.createContext("/download", ex -> StubServer.sendText(ex, "客户端下载"));

		server.createContext("/h5/login", ex -> {
			Map<String, String> p = StubServer.params(ex);
			String back = p.get("redirect_uri");
			if (ex.getRequestURI().getPath().endsWith("/submit")) {
				String user = p.getOrDefault("user", "").trim();
				redirect(ex, back + (user.isEmpty() ? "" : "?code=" + codeFor(user)));
			} else {
				page(ex, "1".equals(p.get("switch")) ? "切换账号" : "登录", form("/h5/login/submit", back, "账号 <input name=\"user\">")
						+ "<a href=\"" + back + "?use_app=1\">使用客户端登录</a>");
			}
		});
		bindPage(server, "mobile", "手机号", "1\\d{10}", mobiles);
		bindPage(server, "ident", "身份证号", "\\d{17}[\\dX]", idents);
		server.createContext("/h5/pay", ex -> {
			Map<String, String> p = StubServer.params(ex);
			String back = p.remove("redirect_uri");
			if (ex.getRequestURI().getPath().endsWith("/submit")) {
				redirect(ex, back + "?order_no=" + p.get("order_no"));
			} else if (openid(p) == null) {
				page(ex, "未登录", "");
			} else {
				// a new order for each pay, issued to this token
				String orderNo = "DY" + sha(p.toString() + orderSeq.incrementAndGet());
				orders.put(orderNo, p.get("access_token"));
				page(ex, "支付订单 " + orderNo, form("/h5/pay/submit", back, "<input type=\"hidden\" name=\"order_no\" value=\"" + orderNo + "\">"));
			}
		});
	}

	private static void bindPage(HttpServer server, String kind, String label, String valid, Set<String> bound) {
		server.createContext("/h5/bind/" + kind, ex -> {
			Map<String, String> p = StubServer.params(ex);
			String back = p.get("redirect_uri");
			if (ex.getRequestURI().getPath().endsWith("/submit")) {
				boolean ok = openid(p) != null && p.getOrDefault("value", "").matches(valid);
				if (ok) {
					bound.add(openid(p));
				}
				redirect(ex, back + "?status=" + (ok ? 1 : 0));
			} else {
				page(ex, "绑定" + label, form("/h5/bind/" + kind + "/submit", back, label + " <input name=\"value\">"
						+ "<input type=\"hidden\" name=\"access_token\" value=\"" + p.get("access_token") + "\">"));
			}
		});
	}

	private interface Api {
		String answer(Map<String, String> params);
	}

	private static HttpHandler api(Api api) {
		return ex -> StubServer.send(ex, 200, "application/json; charset=utf-8", api.answer(StubServer.params(ex)).getBytes(StandardCharsets.UTF_8));
	}

	private static String openid(Map<String, String> p) {
		return p.get("access_token") == null ? null : tokens.get(p.get("access_token"));
	}

	private static String codeFor(String user) {
		String code = "c" + sha(user + ":" + System.nanoTime());
		codes.put(code, user);
		return code;
	}

	private static String sid(String token) {
		return LoginService.issued("s" + sha("sid:" + token));
	}

	private static String data(Object... kv) {
		StringBuilder sb = new StringBuilder("{\"code\":0,\"msg\":\"ok\",\"data\":{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":");
			sb.append(kv[i + 1] instanceof Integer ? kv[i + 1] : "\"" + String.valueOf(kv[i + 1]).replace("\"", "\\\"") + "\"");
		}
		return sb.append("}}").toString();
	}

	private static String error(String msg) {
		return "{\"code\":-103,\"msg\":\"" + msg + "\"}";
	}

	private static void redirect(HttpExchange ex, String url) throws IOException {
		ex.getResponseHeaders().set("Location", url);
		StubServer.send(ex, 302, "text/plain", new byte[0]);
	}

	private static String form(String action, String back, String inner) {
		return "<form action=\"" + action + "\">" + inner + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + back + "\"><button>确定</button></form>";
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		StubServer.send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static String sha(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.substring(0, 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
