/*
 * Stand-in for the game's gift server (gift.example) and the pay server's WanRenChang goods list
 * (pay.example/api/do.php?cmd=giftlist). A gift's content is computed from the request: the gift
 * number gives the dialog type (its thousands range) and the ad flag (its last digit); gifts whose
 * tens digit is 9 are withdrawn (show 0); pos_id_sub gives the number of pay buttons (pos_id_sub % 3
 * + 1) and the countdown (pos_id_sub * 10 s); shop_id gives the prices and the props, whose icons are
 * served from files/gift/. REQUESTS keeps what the gift server was asked. The goods list is computed from
 * gid and uid (main sign type 1 for an odd uid, none for an even one).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GiftService {
	/** "content gift_id" and "action gift_id:action" for every request, in order. */
	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
	private static final String[] PROPS = {"乐豆", "记牌器", "参赛券"};
	private static final int[] AMOUNTS = {10, 20, 50, 100, 300};

	private GiftService() {
	}

	static void register(HttpServer server) {
		server.createContext("/gift/content", GiftService::content);
		server.createContext("/gift/action", ex -> {
			Map<String, String> p = StubServer.params(ex);
			REQUESTS.add("action " + p.get("gift_id") + ":" + p.get("action"));
			StubServer.sendText(ex, "{\"status\":0,\"statusnote\":\"action " + p.get("action") + " recorded\"}");
		});
	}

	private static void content(HttpExchange ex) throws IOException {
		Map<String, String> p = StubServer.params(ex);
		REQUESTS.add("content " + p.get("gift_id"));
		int gift = (int) num(p.get("gift_id")), shop = (int) num(p.get("shop_id")), sub = (int) num(p.get("pos_id_sub"));
		if (gift <= 0 || shop <= 0) {
			StubServer.sendText(ex, "{\"status\":1,\"statusnote\":\"礼包参数错误\"}");
			return;
		}
		int type = gift / 1000, buttons = sub % 3 + 1;
		String adv = type == 7 ? "http://gift.example/files/gift/adv_big.png"
				: type == 3 && gift % 1000 >= 500 ? "http://gift.example/files/gift/adv.png" : "";
		StringBuilder btns = new StringBuilder();
		for (int i = 0; i < buttons; i++) {
			int price = (shop % 10 + 1) * 100 * (i + 1);
			btns.append(i > 0 ? "," : "").append("{\"text\":\"¥").append(price / 100).append(" 购买\",\"shopid\":")
					.append(shop + i).append(",\"signtype\":0,\"price\":").append(price).append('}');
		}
		StringBuilder props = new StringBuilder();
		for (int j = 0; j <= shop % 3; j++) {
			props.append(j > 0 ? "," : "").append("{\"id\":").append(j + 1).append(",\"num\":")
					.append(j == 0 ? 10000 * (shop % 5 + 1) : j * 5).append(",\"name\":\"").append(PROPS[j])
					.append("\",\"icon\":\"http://gift.example/files/gift/prop").append(j).append(".png?v").append(shop % 7)
					.append("\"}");
		}
		StubServer.sendText(ex, "{\"status\":0,\"data\":{\"show\":" + ((gift / 10) % 10 == 9 ? 0 : 1) + ",\"type\":" + gift
				+ ",\"ad\":" + gift % 10 + ",\"advers\":\"" + adv + "\",\"text\":\"超值礼包" + gift + "\",\"tips\":\"仅需"
				+ (shop % 10 + 1) + "元\",\"toptitle\":\"限时特惠 " + p.get("pos_id") + "-" + sub
				+ "\",\"promotionmark\":\"特惠\",\"propmark\":\"" + (type <= 2 ? "热卖" : "") + "\",\"quantitylimit\":"
				+ (100 - gift % 100) + ",\"quantitysold\":" + gift % 100 + ",\"secondlimit\":" + sub * 10 + ",\"multibtn\":"
				+ (buttons > 1 ? 1 : 0) + ",\"goodsname\":\"礼包" + gift + "\",\"btns\":[" + btns + "],\"props\":[" + props
				+ "]}}");
	}

	/** cmd=giftlist of the pay server: the WanRenChang goods with their Alipay (1) and WeChat (147) ratios. */
	public static void giftlist(HttpExchange ex, Map<String, String> p) throws IOException {
		long gid = num(p.get("gid")), uid = num(p.get("uid"));
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < AMOUNTS.length; i++) {
			list.append(i > 0 ? "," : "").append("{\"id\":").append(gid * 100 + i + 1).append(",\"name_value\":")
					.append(AMOUNTS[i] * 100).append(",\"name\":\"").append(AMOUNTS[i]).append("元万人场礼包\",\"payment\":[")
					.append("{\"signtype\":1,\"radio\":").append(100 - 5 * ((uid + i) % 5)).append("},")
					.append("{\"signtype\":147,\"radio\":").append(100 - 10 * ((uid + i) % 3)).append("}]}");
		}
		StubServer.sendText(ex, "{\"status\":0,\"statusnote\":\"\",\"data\":{\"main_signtype\":\""
				+ (uid % 2 == 1 ? "1" : "") + "\",\"list\":[" + list + "]}}");
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
