/*
 * Client for the gift server. reqContent fetches dialog content on a worker thread, parses it into
 * the caller's GiftContentParams and reports back on the main thread. recordAction sends an action
 * report without waiting for it. Both build the same GET parameters from the request ids and the
 * shared GameInfo. Result code 51 means the content was parsed; a non-zero server status is passed
 * through as the code, and any network or parse failure becomes 1009.
 */
package com.brasalia.pay.gift;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brasalia.pay.PayListener;
import com.brasalia.pay.Result;
import com.brasalia.pay.jni.MingyouPay;
import com.brasalia.pay.model.GameInfo;
import com.brasalia.pay.provider.GameInfoProvider;
import com.brasalia.pay.utils.HttpRequest;
import com.brasalia.pay.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 礼包服务：取礼包弹框内容(成功为51)，上报用户在礼包框上的操作
 */
public class GiftRequestManager {

	private static final String GIFT_URL = "http://gift.example:80/gift/";

	private static GiftRequestManager instance;

	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnGetContentListener {
		void onGetContentComplete(Result result);
	}

	private GiftRequestManager() {
	}

	public static GiftRequestManager getInstance() {
		if (instance == null) {
			instance = new GiftRequestManager();
		}
		return instance;
	}

	/**
	 * 后台线程取礼包内容，解析进gcp的返回内容，结果在主线程回调
	 */
	public void reqContent(final GiftContentParams gcp, final OnGetContentListener listener) {
		new Thread() {
			@Override
			public void run() {
				// request returns null when the network call fails; parsing null then fails inside
				// parseContent's try block, which yields 1009.
				final Result result = parseContent(gcp, request("content", params(gcp)));
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The listener always runs on the main thread, even after a failure, so
						// callers must check for code 51.
						listener.onGetContentComplete(result);
					}
				});
			}
		}.start();
	}

	/**
	 * 上报礼包框上的操作：1关闭 2返回 4点击支付 8超时 64短信确认 128/2048取消 512支付成功 1024支付失败
	 */
	public void recordAction(GiftContentParams gcp, int action) {
		// The parameters are built on the calling thread, so they reflect gcp at call time; the
		// reply is only logged.
		final HashMap<String, String> params = params(gcp);
		params.put("action", action + "");
		new Thread() {
			@Override
			public void run() {
				request("action", params);
			}
		}.start();
	}

	private HashMap<String, String> params(GiftContentParams gcp) {
		GameInfo g = GameInfoProvider.getInstance().getGameInfo();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gift_id", gcp.getRequest().getGiftId() + "");
		params.put("shop_id", gcp.getRequest().getShopId() + "");
		params.put("pos_id", gcp.getRequest().getParentPosId() + "");
		params.put("pos_id_sub", gcp.getRequest().getPosId() + "");
		params.put("cid", g.getCid() + "");
		params.put("gid", g.getGameid() + "");
		params.put("uid", g.getUid() + "");
		// Concatenating with "" turns a null token into the text "null".
		params.put("token", g.getToken() + "");
		params.put("format", "json");
		return params;
	}

	private String request(String cmd, HashMap<String, String> params) {
		String result = null;
		try {
			result = new HttpRequest().setMethod("GET").setCharset("utf-8")
					.setUrl(GIFT_URL + cmd).setParams(params).exec().getResponseString();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// Logged even when result is null after a failure.
		LogUtil.d("Gift " + cmd + " json:" + result);
		return result;
	}

	private Result parseContent(GiftContentParams gcp, String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			// For example, {"status":2,"statusnote":"x"} returns Result(2,"x") without touching
			// gcp; a missing status gives -1.
			if (jobj.optInt("status", -1) != 0) {
				return new Result(jobj.optInt("status", -1), jobj.optString("statusnote"));
			}
			JSONObject d = jobj.getJSONObject("data");
			// The content is built in a fresh object and assigned to gcp only after everything
			// parses, so a failure leaves the previous content in place.
			GiftDialogContent gdc = new GiftDialogContent();
			gdc.setShow(d.optInt("show") == 1);
			gdc.setDialogType(d.optInt("type"), d.optInt("ad"), d.optString("advers"));
			gdc.setText(d.optString("text"));
			gdc.setTips(d.optString("tips"));
			gdc.setRemark(d.optString("remark"));
			gdc.setTopTitle(d.optString("toptitle"));
			gdc.setPromotionMark(d.optString("promotionmark"));
			gdc.setPropMark(d.optString("propmark"));
			gdc.setQuantityLimit(d.optInt("quantitylimit"));
			gdc.setQuantitySold(d.optInt("quantitysold"));
			gdc.setSecondLimit(d.optInt("secondlimit"));
			gdc.setMultiPayButton(d.optInt("multibtn") == 1);
			gdc.setGoodsName(d.optString("goodsname"));
			// btns and props are required: getJSONArray throws when either is missing, which turns
			// the whole reply into 1009.
			JSONArray btns = d.getJSONArray("btns");
			for (int i = 0; i < btns.length(); i++) {
				JSONObject b = btns.getJSONObject(i);
				GiftDialogContent.Btn btn = new GiftDialogContent.Btn();
				btn.setText(b.optString("text"));
				btn.setShopId(b.optInt("shopid"));
				btn.setSignType(b.optInt("signtype"));
				btn.setPrice(b.optInt("price"));
				gdc.getBtns().add(btn);
			}
			// 道具图标的本地记录存在礼包弹框所在的Context中
			Context ctx = ((PayListener) MingyouPay.getMingyouPayListener()).mContext;
			JSONArray props = d.getJSONArray("props");
			for (int i = 0; i < props.length(); i++) {
				JSONObject p = props.getJSONObject(i);
				GiftDialogContent.Prop prop = new GiftDialogContent.Prop();
				prop.setId(p.optInt("id"));
				prop.setQuantity(p.optInt("num"));
				prop.setText(p.optString("name"));
				prop.setIconUrl(p.optString("icon"), ctx);
				gdc.getProps().add(prop);
			}
			gcp.getResponse().setContent(gdc);
			return new Result(51);
		} catch (Exception e) {
			LogUtil.e(e);
			return new Result(1009, e.toString());
		}
	}
}
