/*
 * Stand-in for the game's pay server (pay.example/api/do.php, one url, the command in cmd):
 * cmd=init answers the pay ways, goods, plist and service phone computed from the game info sent
 * (shop ids from gid, ratios from uid; an empty token is refused); cmd=order gives an order number
 * made of what was sent; cmd=query answers every order unpaid unless a test marked it paid with
 * StubServer.markPaid(orderNo); cmd=giftlist is GiftService's.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayService {
	/** Orders received: order number -> the order's parameters. */
	public static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();
	public static volatile String lastOrderNo;

	private PayService() {
	}

	static void register(HttpServer server) {
		server.createContext("/api/do.php", ex -> {
			Map<String, String> p = StubServer.params(ex);
			String cmd = String.valueOf(p.get("cmd"));
			if (cmd.equals("giftlist")) {
				GiftService.giftlist(ex, p);
			} else if (cmd.equals("init")) {
				init(ex, p);
			} else if (cmd.equals("order")) {
				order(ex, p);
			} else if (cmd.equals("query")) {
				String no = p.get("orderno");
				if (no == null || !ORDERS.containsKey(no)) {
					fail(ex, "订单不存在");
				} else {
					ok(ex, "{\"orderno\":\"" + no + "\",\"paid\":" + (StubServer.isPaid(no) ? 1 : 0) + "}");
				}
			} else {
				fail(ex, "unknown cmd " + cmd);
			}
		});
	}

	/** Goods gid*10+k (k = 1..3, 6/12/30 yuan); Alipay sells all three, WeChat 1 and 2, SMS only 1; 1's fast buy is WeChat or SMS. */
	private static void init(HttpExchange ex, Map<String, String> p) throws IOException {
		if (p.get("token") == null || p.get("token").isEmpty()) {
			fail(ex, "token无效");
			return;
		}
		long gid = num(p.get("gid")), uid = num(p.get("uid"));
		long[] shop = {gid * 10 + 1, gid * 10 + 2, gid * 10 + 3};
		int[] yuan = {6, 12, 30};
		StringBuilder goods = new StringBuilder();
		for (int k = 0; k < 3; k++) {
			goods.append(k > 0 ? "," : "").append("{\"shopid\":").append(shop[k]).append(",\"pointValue\":").append(yuan[k] * 100)
					.append(",\"name\":\"").append(yuan[k] * 10).append("万乐豆\",\"desc\":\"").append(yuan[k])
					.append("元购买").append(yuan[k] * 10).append("万乐豆\",\"present\":\"").append(k + 1).append("张记牌器\"}");
		}
		long ratio = 5 + uid % 20;
		String ali = "{\"signtype\":1,\"name\":\"支付宝\",\"icon\":\"alipay\",\"props\":[{\"shopid\":" + shop[0] + ",\"icon\":1},{\"shopid\":"
				+ shop[1] + ",\"icon\":2,\"ratio\":" + ratio + "},{\"shopid\":" + shop[2] + ",\"icon\":3,\"ratio\":" + ratio + "}]}";
		String wx = "{\"signtype\":147,\"name\":\"微信\",\"icon\":\"weixin\",\"props\":[{\"shopid\":" + shop[0]
				+ ",\"icon\":2,\"ratio\":" + ratio + ",\"fastbuy\":1},{\"shopid\":" + shop[1] + "}]}";
		String sms = "{\"signtype\":227,\"name\":\"短信\",\"icon\":\"sms\",\"props\":[{\"shopid\":" + shop[0] + ",\"fastbuy\":1}]}";
		ok(ex, "{\"payways\":[" + ali + "," + wx + "," + sms + "],\"goods\":[" + goods
				+ "],\"plist\":{\"1\":\"支付宝\",\"147\":\"微信\",\"227\":\"短信\",\"103\":\"移动游戏\"},\"phone\":\"400-800-"
				+ String.format("%04d", gid % 10000) + "\"}");
	}

	private static void order(HttpExchange ex, Map<String, String> p) throws IOException {
		if (num(p.get("uid")) <= 0 || num(p.get("shopid")) <= 0) {
			fail(ex, "订单参数错误");
			return;
		}
		String no = "P" + p.get("gid") + "-" + p.get("uid") + "-" + p.get("shopid") + "-" + p.get("signtype") + "-" + p.get("time");
		ORDERS.put(no, p);
		lastOrderNo = no;
		ok(ex, "{\"orderno\":\"" + no + "\",\"signtype\":" + num(p.get("signtype")) + "}");
	}

	private static void ok(HttpExchange ex, String data) throws IOException {
		StubServer.sendText(ex, "{\"status\":0,\"statusnote\":\"\",\"data\":" + data + "}");
	}

	private static void fail(HttpExchange ex, String note) throws IOException {
		StubServer.sendText(ex, "{\"status\":1,\"statusnote\":\"" + note + "\"}");
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
