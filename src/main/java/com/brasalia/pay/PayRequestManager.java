/*
 * Talks to the pay server with HTTP POST on worker threads and delivers results to the main thread
 * through one Handler. payInit clears and refills the shared pay-way, goods and plist stores, and
 * it coalesces concurrent calls so that one request serves every waiting listener. order starts an
 * OrderTransaction that places the order, optionally blocks until resume is called, then asks
 * whether the order was paid. All requests share the parameters from gameParams, and a non-zero
 * server status is raised as an IOException.
 */
package com.brasalia.pay;

import android.os.Handler;
import android.os.Looper;

import com.brasalia.pay.model.GameInfo;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.PayWay;
import com.brasalia.pay.provider.GameInfoProvider;
import com.brasalia.pay.provider.GoodsItemProvider;
import com.brasalia.pay.provider.PayWayProvider;
import com.brasalia.pay.ui.ServerDialog;
import com.brasalia.pay.utils.HttpConfig;
import com.brasalia.pay.utils.HttpRequest;
import com.brasalia.pay.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与支付服务器的请求：支付初始化、下单与查询订单结果。请求在后台线程，结果回到主线程。
 */
public class PayRequestManager {

	/*支付初始化成功/失败*/
	public static final int INIT_SUCCESS = 5;
	public static final int INIT_FAILED = 6;
	/*订单已支付(showOrderResultDialog的成功分支)/未支付或下单失败*/
	public static final int PAY_SUCCESS = 2;
	public static final int PAY_FAILED = 3;

	private static final String PAY_URL = "http://pay.example:80/api/do.php";

	private static PayRequestManager instance;

	/**
	 * Guarded by this; true from the start of payInit until the main-thread callback has applied
	 * the response and taken the listeners.
	 */
	private boolean isPayIniting = false;
	/**
	 * Listeners waiting on the current init; copied out and cleared under the lock before they are
	 * called.
	 */
	private List<OnPayInitCompleteListener> initListeners = new ArrayList<OnPayInitCompleteListener>();
	/**
	 * Bound to the main looper, so every listener in this class runs on the UI thread whatever
	 * thread started the request.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnPayInitCompleteListener {
		void onPayInitComplete(Result result);
	}

	public interface OnOrderCompleteListener {
		void onOrderComplete(Result result);
	}

	private PayRequestManager() {
	}

	public static synchronized PayRequestManager getInstance() {
		if (instance == null) {
			instance = new PayRequestManager();
		}
		return instance;
	}

	public synchronized boolean isPayIniting() {
		return isPayIniting;
	}

	/**
	 * 支付初始化：清空支付方式、商品与plist后向服务器请求，成功(5)时填入。正在初始化时只登记listener。
	 * 应答在主线程中应用，应用完才算初始化结束。
	 */
	public void payInit(OnPayInitCompleteListener listener) {
		// Registering the listener and checking the flag under one lock means a second caller
		// either joins the init in flight or starts a new one, never both; a null listener still
		// starts an init.
		synchronized (this) {
			if (listener != null) {
				initListeners.add(listener);
			}
			if (isPayIniting) {
				return;
			}
			isPayIniting = true;
		}
		// The stores are emptied before the request, so PayWayProvider reports no pay ways for the
		// whole init, and a failure leaves them empty.
		clearInit();
		GameInfo g = GameInfoProvider.getInstance().getGameInfo();
		final HashMap<String, String> params = gameParams("init");
		params.put("brand", g.getBrand() + "");
		params.put("playid", g.getPlayid() + "");
		params.put("token", g.getToken());
		new Thread() {
			@Override
			public void run() {
				JSONObject data = null;
				Result result = null;
				try {
					data = request(params);
				} catch (Exception e) {
					LogUtil.e(e);
					// On an exception data stays null, so the posted runnable delivers this
					// failure result instead of applying a response.
					result = new Result(INIT_FAILED, e.getMessage());
				}
				final JSONObject fData = data;
				final Result fResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The response is applied on the main thread, and isPayIniting is cleared
						// only afterwards, so a caller arriving before then still joins this init.
						Result res = fData == null ? fResult : applyInit(fData);
						List<OnPayInitCompleteListener> listeners;
						synchronized (PayRequestManager.this) {
							// Copying and then clearing under the lock means that a listener which
							// starts a new payInit from its callback is not handed this result
							// again.
							listeners = new ArrayList<OnPayInitCompleteListener>(initListeners);
							initListeners.clear();
							isPayIniting = false;
						}
						for (OnPayInitCompleteListener l : listeners) {
							l.onPayInitComplete(res);
						}
					}
				});
			}
		}.start();
	}

	private void clearInit() {
		// PayWayProvider.getInstance ignores its argument, so null still returns the shared
		// instance.
		PayWayProvider.getInstance(null).setPayWayList(new ArrayList<PayWay>());
		GoodsItemProvider.getInstance().clear();
		PayManager.PLIST_TABLE.clear();
	}

	/** 填入支付方式、商品(匹配支付方式)、plist与客服电话 */
	private Result applyInit(JSONObject data) {
		try {
			List<PayWay> payWays = new ArrayList<PayWay>();
			// getJSONArray and getInt throw when payways, props, signtype or shopid is missing,
			// which sends control to the catch below; the optional fields default to an empty
			// string or 0.
			JSONArray jPayWays = data.getJSONArray("payways");
			for (int i = 0; i < jPayWays.length(); i++) {
				JSONObject jPayWay = jPayWays.getJSONObject(i);
				PayWay payWay = new PayWay(jPayWay.getInt("signtype"));
				payWay.payName = jPayWay.optString("name");
				payWay.payIconName = jPayWay.optString("icon");
				JSONArray jProps = jPayWay.getJSONArray("props");
				for (int j = 0; j < jProps.length(); j++) {
					JSONObject jProp = jProps.getJSONObject(j);
					PayWay.PropItem prop = new PayWay.PropItem();
					prop.shopid = jProp.getInt("shopid");
					prop.bonusIconId = jProp.optInt("icon");
					prop.bonusRatio = jProp.optInt("ratio");
					prop.isFastBuy = jProp.optInt("fastbuy") == 1;
					payWay.props.add(prop);
				}
				payWay.goodsNum = (byte) payWay.props.size();
				payWays.add(payWay);
			}
			// Pay ways must be stored before the goods are read, because matchGoodsItem links each
			// item to the pay ways already in the provider.
			PayWayProvider.getInstance(null).setPayWayList(payWays);
			JSONArray jGoods = data.getJSONArray("goods");
			for (int i = 0; i < jGoods.length(); i++) {
				GoodsItem goodsItem = new GoodsItem(jGoods.getJSONObject(i));
				PayWayProvider.getInstance(null).matchGoodsItem(goodsItem);
				GoodsItemProvider.getInstance().add(goodsItem);
			}
			JSONObject jPlist = data.getJSONObject("plist");
			for (Iterator<String> it = jPlist.keys(); it.hasNext();) {
				String key = it.next();
				PayManager.PLIST_TABLE.put(key, jPlist.getString(key));
			}
			// A missing phone sets SERVER_PHONE to null instead of keeping the previous value.
			ServerDialog.SERVER_PHONE = data.optString("phone", null);
			return new Result(INIT_SUCCESS);
		} catch (JSONException e) {
			LogUtil.e(e);
			// A parse failure partway through wipes whatever was already stored, so the pay-way,
			// goods and plist stores are not left partly filled.
			clearInit();
			return new Result(INIT_FAILED, e.getMessage());
		}
	}

	/**
	 * 下单并在后台完成订单流程，结果回到主线程。waitUser为true时下单后等用户resume(1继续/2结束)再查结果。
	 */
	public OrderTransaction order(PayParams pp, boolean waitUser, final OnOrderCompleteListener listener) {
		// The transaction is returned before its thread does any work. A resume that arrives
		// before exec reaches await is kept by the latch, so it is not lost.
		final OrderTransaction transaction = new OrderTransaction(pp, waitUser);
		new Thread() {
			@Override
			public void run() {
				final Result result = transaction.exec();
				// A null result means the user chose to end the flow, so nothing is posted and the
				// listener never hears about that order.
				if (result != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onOrderComplete(result);
						}
					});
				}
			}
		}.start();
		return transaction;
	}

	public class OrderTransaction {
		private PayParams pp;
		private CountDownLatch userStep;
		/**
		 * Defaults to 1, so a transaction without a user step always goes on to the query.
		 */
		private int op = 1;

		OrderTransaction(PayParams pp, boolean waitUser) {
			this.pp = pp;
			// A latch of 0 makes await return at once; a latch of 1 holds exec until resume is
			// called.
			userStep = new CountDownLatch(waitUser ? 1 : 0);
		}

		/**
		 * 用户操作后继续订单流程：1 继续，2 结束(不再回调结果)
		 */
		public void resume(int op) {
			// Only the first resume counts. Later calls, and any call on a transaction created
			// without a user step, are ignored because the count is already 0.
			if (userStep.getCount() > 0) {
				this.op = op;
				userStep.countDown();
			}
		}

		private Result exec() {
			HashMap<String, String> params = gameParams("order");
			params.put("token", GameInfoProvider.getInstance().getGameInfo().getToken());
			params.put("shopid", pp.getShopid() + "");
			params.put("count", pp.getCount() + "");
			params.put("amount", pp.getAmount() + "");
			params.put("signtype", pp.getSignType() + "");
			params.put("datatype", pp.getDataType() + "");
			params.put("payfrom", pp.getPayFrom() + "");
			// An empty plist is sent when ordering without one.
			params.put("plist", pp.isPayWithNoPlist() ? "" : pp.getPlist());
			params.put("ext", pp.getExt());
			params.put("time", System.currentTimeMillis() + "");
			try {
				JSONObject data = request(params);
				String orderno = data.getString("orderno");
				// The response is stored before waiting, so the user step can read the order
				// number; the server's signtype replaces pp's when the server sends one.
				pp.setResponse(new Response(data.optInt("signtype", pp.getSignType()), orderno));
				userStep.await();
				// Any op other than 1, such as 2, ends here silently, with no query and no
				// callback.
				if (op != 1) {
					return null;
				}
				params = gameParams("query");
				params.put("orderno", orderno);
				// Only paid == 1 counts as success; a missing paid field reads as 0 and gives
				// PAY_FAILED.
				if (request(params).optInt("paid") == 1) {
					return new Result(PAY_SUCCESS);
				}
				return new Result(PAY_FAILED, "订单未支付");
			} catch (Exception e) {
				LogUtil.e(e);
				return new Result(PAY_FAILED, e.getMessage());
			}
		}
	}

	private HashMap<String, String> gameParams(String cmd) {
		GameInfo g = GameInfoProvider.getInstance().getGameInfo();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cmd", cmd);
		params.put("cid", g.getCid() + "");
		params.put("scid", g.getScid());
		params.put("gid", g.getGameid() + "");
		params.put("ver", g.getGamever());
		params.put("uid", g.getUid() + "");
		params.put("os", "2");
		params.put("format", "json");
		return params;
	}

	/** 请求支付服务器，status为0时返回data，否则以statusnote抛出 */
	private JSONObject request(HashMap<String, String> params) throws IOException, JSONException {
		HttpConfig.getInstance().setConfig(5000, 5000, 2);
		String resp = new HttpRequest().setMethod("POST").setCharset("utf-8").setUrl(PAY_URL).setParams(params)
				.exec().getResponseString();
		LogUtil.d("pay " + params.get("cmd") + ":" + resp);
		JSONObject jobj = new JSONObject(resp);
		// A missing status defaults to -1 and also throws. For example, {"status":0,"data":{...}}
		// returns the inner data, while {"status":3,"statusnote":"x"} throws IOException("x").
		if (jobj.optInt("status", -1) != 0) {
			throw new IOException(jobj.optString("statusnote"));
		}
		return jobj.getJSONObject("data");
	}
}
