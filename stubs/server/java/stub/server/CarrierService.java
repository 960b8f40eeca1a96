/*
 * Stand-in for the carriers' billing behind com.mk.pay (host carrier.example): the pay SDK's
 * channel config, China Mobile's read-base HTTP pay (order url -> 302 to the pay page with a
 * session cookie), China Telecom's json order and China Unicom's SMS gateway. Every order answers
 * status=UNPAID unless a test marked it paid with StubServer.markPaid(orderNo). /carrier/loop?n=k
 * redirects to n=k+1 for ever (a redirect loop).
 * Header names go out as web servers write them ("Content-Type", "Set-Cookie"): the JDK server
 * would write "Content-type", and HttpJni matches header names exactly.
 */
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CarrierService {
	private CarrierService() {
	}

	static void register(HttpServer server) {
		server.createContext("/carrier/", ex -> {
			String path = ex.getRequestURI().getPath();
			String text = ex.getRequestURI().getRawQuery() + "&" + URLDecoder.decode(
					new String(StubServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), "UTF-8");
			String orderNo = value(text, "orderNo");
			if (path.equals("/carrier/config")) {
				String sim = value(text, "sim");
				int i = "123".indexOf(sim == null || sim.length() != 1 ? "x" : sim);
				if (i < 0) {
					send(ex, 404, "no channel for sim " + sim);
				} else {
					send(ex, 200, "sim=" + sim + "&channel=" + new String[] {"mobile", "telecom", "unicom"}[i]);
				}
			} else if (path.equals("/carrier/read/order")) {
				// the read base opens a session for the order and sends the client on to its pay page
				send(ex, 302, "", "Set-Cookie", "rsid=" + session(orderNo) + "; Path=/",
						"Location", "http://carrier.example/carrier/read/pay?orderNo=" + orderNo);
			} else if (path.equals("/carrier/read/pay")) {
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				if (cookie == null || !cookie.contains("rsid=" + session(orderNo))) {
					send(ex, 403, "no session");
				} else {
					result(ex, orderNo);
				}
			} else if (path.equals("/carrier/telecom/order")) {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type == null || !type.contains("json")) {
					send(ex, 415, "json expected, got " + type);
				} else {
					result(ex, orderNo);
				}
			} else if (path.equals("/carrier/loop")) {
				send(ex, 302, "", "Location", "http://carrier.example/carrier/loop?n=" + (Integer.parseInt(value(text, "n")) + 1));
			} else if (path.equals("/carrier/unicom/sms")) {
				// sms text: orderNo#fee
				String sms = value(text, "sms");
				result(ex, sms == null ? null : sms.split("#")[0]);
			} else {
				send(ex, 404, "not found");
			}
		});
	}

	/** a form/query value (key=v) or a json one ("key":"v" / "key":1) */
	private static String value(String text, String key) {
		Matcher m = Pattern.compile("\"?" + key + "\"?[=:]\"?([^&\",}]+)").matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private static String session(String orderNo) {
		return Integer.toHexString(("read:" + orderNo).hashCode());
	}

	private static void result(HttpExchange ex, String orderNo) throws IOException {
		if (orderNo == null) {
			send(ex, 400, "no order");
		} else {
			send(ex, 200, "orderNo=" + orderNo + "&status=" + (StubServer.isPaid(orderNo) ? "PAID" : "UNPAID"));
		}
	}

	/** a text answer with extra headers (name, value, ...) written with the names' own case */
	@SuppressWarnings("unchecked")
	private static void send(HttpExchange ex, int code, String text, String... headers) throws IOException {
		Map<String, List<String>> raw;
		try {
			// Headers keeps its entries in the field "map" (opened by surefire's argLine); put() there
			// skips the name rewriting
			Field f = Headers.class.getDeclaredField("map");
			f.setAccessible(true);
			raw = (Map<String, List<String>>) f.get(ex.getResponseHeaders());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		raw.put("Content-Type", Collections.singletonList("text/plain; charset=utf-8"));
		for (int i = 0; i < headers.length; i += 2) {
			raw.put(headers[i], Collections.singletonList(headers[i + 1]));
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
