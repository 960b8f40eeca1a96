/*
 * Receives JSON commands from the native game layer through MingyouPayListener and turns them into
 * login, pay-init, pay-dialog, logout, exit and gift actions, answering native through MingyouPay
 * calls. Several handlers post their work to the UI thread by casting mContext to Activity. Pay
 * requests parse the JSON into a PayParams plus a fallback GoodsItem. pay() then resolves the
 * goods, sets plist and amount, and hands the order to PayManager. Parse failures in doPay are
 * answered with code 1009. The three static wrappers at the end build the reply JSON that native
 * receives.
 */
package com.brasalia.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evmeto.gamesdk.DouyuCallback;
import com.evmeto.gamesdk.DouyuGameSdk;
import com.evmeto.gamesdk.DouyuSdkParams;
import com.brasalia.login.ThirdLoginStart;
import com.brasalia.pay.gift.GiftContentParams;
import com.brasalia.pay.gift.GiftDialog;
import com.brasalia.pay.gift.GiftDialogContent;
import com.brasalia.pay.gift.GiftRequestManager;
import com.brasalia.pay.gift.WanRenChangRequestManager;
import com.brasalia.pay.jni.MingyouPay;
import com.brasalia.pay.jni.MingyouPayListener;
import com.brasalia.pay.model.FastBuyModel;
import com.brasalia.pay.model.GameInfo;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.PayWay;
import com.brasalia.pay.provider.GameInfoProvider;
import com.brasalia.pay.provider.GoodsItemProvider;
import com.brasalia.pay.provider.PayWayProvider;
import com.brasalia.pay.ui.WanRenChangPayDialog;
import com.brasalia.pay.utils.AppConfig;
import com.brasalia.pay.utils.LogUtil;
import com.brasalia.pay.utils.UtilHelper;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayListener implements MingyouPayListener {

	/**
	 * Each alertGift call overwrites this field. The asynchronous gift callbacks read the shop id
	 * from their own request (gcp), not from here.
	 */
	int shopId;
	/**
	 * Cast to Activity by the UI-thread handlers, so it must be an Activity; setContext swaps it
	 * for later calls.
	 */
	public Context mContext;

	public PayListener(Context mContext) {
		super();
		this.mContext = mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * 登录
	 * 
	 * @param json
	 */
	@Override
	public void loginSDK(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With third-party login, cid, gameid and scid are copied into the shared GameInfo
				// before the login UI opens; otherwise native is told at once, code 100 with an
				// empty token.
				if (AppConfig.isThirdLogin) {
					GameInfo g = GameInfoProvider.getInstance().getGameInfo();
					// Stays 0 when callbackInfo is absent or empty.
					int loginFlag = 0;
					try {
						JSONObject jobj = new JSONObject(json);
						g.setCid(jobj.getInt("cid"));
						g.setGameid(jobj.getInt("gameid"));
						g.setScid(jobj.getString("scid"));
						String callbackInfo = jobj.optString("callbackInfo");
						if (!TextUtils.isEmpty(callbackInfo)) {
							// callbackInfo must be a decimal integer string, e.g. "2" gives
							// loginFlag 2; a non-numeric value throws NumberFormatException out of
							// run().
							loginFlag = Integer.valueOf(callbackInfo);
						}
					} catch (JSONException e) {
						// A missing or mistyped cid, gameid or scid is rethrown unchecked on the
						// UI thread, and the login UI is not shown.
						throw new RuntimeException(e);
					}

					ThirdLoginStart.getInstance().showThirdLogin(loginFlag);
				} else {
					nativeOnSDKLoginWrapper(new Result(100), "");
				}
			}
		});

	}

	/**
	 * 初始化Mingyou支付
	 * 
	 * @param json
	 */
	@Override
	public void initMingyouPay(final String json) {
		// Fills the shared GameInfo before payInit starts; every field except playid is required,
		// and playid defaults to 0.
		GameInfo g = GameInfoProvider.getInstance().getGameInfo();
		try {
			JSONObject jobj = new JSONObject(json);
			g.setBrand(jobj.getInt("brand"));
			g.setCid(jobj.getInt("cid"));
			g.setPlayid(jobj.optInt("playid", 0));
			g.setGameid(jobj.getInt("gameid"));
			g.setGamever(jobj.getString("gamever"));
			g.setScid(jobj.getString("scid"));
			g.setToken(jobj.getString("token"));
			g.setUid(jobj.getLong("uid"));
		} catch (JSONException e) {
			// On a parse failure the exception propagates and payInit is never requested.
			throw new RuntimeException(e);
		}
		PayRequestManager.getInstance().payInit(
				new PayRequestManager.OnPayInitCompleteListener() {
					@Override
					public void onPayInitComplete(Result result) {
						// Plist strings and third-party pay init run only on init success.
						if (result.getCode() == PayRequestManager.INIT_SUCCESS) {
							PayManager.initPlistString();
							PayManager.getInstance(mContext).thirdPayInit();
						}
					}
				});
	}

	/**
	 * 接收网络服务器传来的支付通道与短信信息
	 * 
	 * @param json
	 */
	@Override
	public void onGamePayEvent(String json) {
		try {
			LogUtil.d("PayListener>onGamePayEvent:" + json.toString());
			// PayManager parses the raw string; a JSONException from it is only logged, so a
			// malformed message is dropped.
			PayManager.getInstance(mContext).netReceive(json);
		} catch (JSONException e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * 弹出支付框通知
	 */
	@Override
	public void doPay(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {				
				final PayParams pp = new PayParams(); // 一次支付的所有相关资料保存在这里，传递到后面的所有页面中
				final int shopid;
				JSONObject jGoodsItem;
		
				
				try {
					JSONObject jsonObj = new JSONObject(json);
					LogUtil.d("pay(shopid, pp, tempGoods); : "+json.toString());
					// payFromType picks one of three paths: the two WanRenChang types show their
					// dialog and return without calling pay(), and any other value builds pp and
					// goes on to pay().
					int payFromType = jsonObj.getInt("payFromType");
					if (payFromType == WanRenChangPayDialog.PAYFROM_WAN_RENCHANG) { // 完人畅直接支付类型
						// Uses the cached WanRenChang goods list with no preselected item; pp is
						// still empty here.
						PayUtils.showWanRenChangPayDialog(mContext, pp, WanRenChangRequestManager.goodsItemList, null);
						return;
					} else if (payFromType == WanRenChangPayDialog.PAYFROM_WAN_RENCHANG_QUICK_BUY) {
						jGoodsItem = jsonObj.getJSONObject("goodsItem");
						// Quick-buy preselects the goods item parsed from this message.
						GoodsItem defaultGoods = new GoodsItem(jGoodsItem);
						PayUtils.showWanRenChangPayDialog(mContext, pp, WanRenChangRequestManager.goodsItemList, defaultGoods);
						return;
					} else {
						Log.d("xxx", "dateFromType:" + payFromType);
						int count = jsonObj.optInt("count");
						int dataType = jsonObj.optInt("dataType");
						jGoodsItem = jsonObj.getJSONObject("goodsItem");
						// shopid is required inside goodsItem; without it control lands in the
						// catch below with code 1009.
						shopid = jGoodsItem.getInt("shopid");
						// Missing or non-positive values fall back to defaults: {"count":0} gives
						// count 1, and a dataType of 0 gives a purchase.
						pp.setDataType(dataType > 0 ? dataType : PayParams.DATATYPE_PURCHASE)
							// 默认为虚拟物品
							.setCount(count > 0 ? count : 1)
							.setShopid(shopid)
							.setPayFrom(jsonObj.getInt("payFromType"))
							.setTitle(jsonObj.optString("title"))
							.setDesc(jsonObj.optString("desc"))
							.setCallbackInfo(jsonObj.optString("callbackInfo"));
					}
				} catch (JSONException e) {
					LogUtil.e(e);
					// Native gets code 1009 with whatever callbackInfo pp holds so far, since the
					// builder chain may not have run.
					nativeOnSDKPayEventWrapper(pp, new Result(1009));
					return;
				}
				// jGoodsItem and shopid are definitely assigned here because both WanRenChang
				// paths return early; the same JSON object is parsed again into the fallback item.
				GoodsItem tempGoods;
				try {
					Log.d("xxx", "ccccccccc1");
					tempGoods = new GoodsItem(jGoodsItem); // 传入fastbuy的shopid那肯定是找不到的，所以新建个备着
				} catch (JSONException e) {
					LogUtil.e(e);
					nativeOnSDKPayEventWrapper(pp, new Result(1009));
					return;
				}
				Log.d("xxx", "ccccccccc2");
				pay(shopid, pp, tempGoods);
			}
		});
	}

	/**
	 * 登出
	 */
	@Override
	public void logoutSDK() {
		// Without third-party login the logout succeeds at once with code 100 and no callbackInfo,
		// on the calling thread.
		if (AppConfig.isThirdLogin) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ThirdLoginStart.getInstance().logoutSDK();
				}
			});
		} else {
			nativeOnSDKLogoutWrapper(new Result(100), null);
		}
	}

	/**
	 * 退出
	 */
	@Override
	public void exitGame() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the third-party path shows an exit dialog; otherwise nothing happens.
				if (AppConfig.isThirdLogin) {
					DouyuGameSdk.getInstance().showExitDialog(
							(Activity) mContext, new DouyuCallback() {
								@Override
								public void onSuccess(DouyuSdkParams params) {
									// On confirm, native learns that the third-party SDK supplied
									// the exit dialog and that the user chose 1.
									JSONObject jobj = new JSONObject();
									try {
										jobj.put("is3rdExiterProvide", true);
										jobj.put("userOperator", 1); // 1:确定
																		// 非1:取消
									} catch (JSONException e) {
										LogUtil.e(e);
									}
									// destroyGame goes through the registered listener and only
									// posts its work to the UI thread, so that work may run after
									// nativeOnExitGame.
									MingyouPay.getMingyouPayListener().destroyGame();
									MingyouPay.nativeOnExitGame(jobj.toString());
								}

								@Override
								public void onError(String code, String msg) {

								}
							});
				}
			}
		});
	}

	/**
	 * 移动卡且存在103支付通道时，通过反射调用移动计费接口
	 */
	@Override
	public void destroyGame() {
		LogUtil.d("destroyGame()");
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The billing class is looked up by name, so when it is absent the
				// ClassNotFoundException is caught and only printed.
				if (UtilHelper.getMobileCardType(mContext) == 1
						&& PayManager.PLIST_TABLE.containsKey("103")) {
					try {
						Class<?> GameInterface = Class
								.forName("cn.cmgame.billing.api.GameInterface");
						Method exitApp = GameInterface
								.getMethod("exitApp");
						exitApp.invoke(GameInterface);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 接入方特批来处理其他与支付不相干的东西
	 * 
	 * @param json
	 */
	@Override
	public void external(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			// Only "alertGift" is acted on; any other method, or none (defaulting to ""), does
			// nothing.
			String method = jobj.optString("method", "");
			JSONObject jdata = jobj.optJSONObject("data");
			if (method.equals("alertGift")) {
				final int posId = jdata.optInt("posId");
				final int parentPosId = jdata.optInt("parentPosId");
				final int giftId = jdata.optInt("giftId");
				shopId = jdata.optInt("shopId");

				// All four ids must be positive, e.g. an absent giftId reads as 0, logs an error
				// and shows nothing; shopId is already overwritten by then.
				if (posId <= 0 || parentPosId <= 0 || giftId <= 0
						|| // 礼包打点信息
						shopId <= 0) {
					LogUtil.e("json解析错误,无法获取postId或giftId");
					return;
				}
				
				// The content callback, the dialog and the pay click all share this gcp; the
				// callback reads the response back from this same object.
				final GiftContentParams gcp = new GiftContentParams();
				gcp.setRequest(new GiftContentParams.Request());
				gcp.getRequest().setGiftId(giftId);
				gcp.getRequest().setShopId(shopId);
				gcp.getRequest().setParentPosId(parentPosId);
				gcp.getRequest().setPosId(posId);	

				GiftRequestManager.getInstance().reqContent(gcp,
						new GiftRequestManager.OnGetContentListener() {
							@Override
							public void onGetContentComplete(Result result) {
								// 判断是否弹出
								if (result.getCode() == 51) {
									LogUtil.d("gcp.getResponse()=" + gcp.getResponse());

									LogUtil.d("gcp.getResponse()getContent="
											+ gcp.getResponse().getContent());
									if (gcp.getResponse().getContent().isShow()) {
										final PayParams pp = new PayParams(); // 每个礼包一份支付资料，商品与订单不沿用上一个礼包的
										pp.setShopid(gcp.getRequest().getShopId());
										pp.setPlist(PayManager.getPlistString());
										LogUtil.d("GiftRequestManager + "+PayManager.getPlistString() );

										LogUtil.d("礼包请求111111111111");
										// Both calls change shared static state before the prepare
										// request; the dialog opens only after onPrepared fires.
										PayManager.IS_SKY_MDO_SHOW_MSG = true;
										PayUtils.setPayExternal(pp);
										new PayPrepareRequest(mContext).request(
												pp,
												new PayPrepareRequest.OnPreparedListener() {

													@Override
													public void onPrepared() {
														final GiftDialog gd = new GiftDialog(
																mContext, gcp);
														gd.show();

														gd.setOnPayClickListener(new GiftDialog.OnPayClickListener() {

															@Override
															public void onClick(
																	GiftContentParams gcp,
																	int index) {
																// This gcp is the click argument, shadowing the
																// outer one; the chosen index is stored in it before
																// pp takes it.
																gcp.getResponse().getContent().setCurBtnIndex(index);

																pp.setGiftContentParams(gcp);
																// Gift purchases are always a FASTBUY_GIFT purchase,
																// count 1. The price comes from the button at the
																// clicked index.
																pp.setDataType(PayParams.DATATYPE_PURCHASE).setCount(1).setShopid(gcp.getRequest().getShopId()).setPayFrom(PayParams.PayFrom.FASTBUY_GIFT);

																// The button at the clicked index prices the
																// fallback item, e.g. index 1 uses the second
																// button's price with the gift's goods name.
																GiftDialogContent.Btn btn = gcp.getResponse().getContent().getBtns().get(index);
																GoodsItem tempGoods = new GoodsItem(gcp.getRequest().getShopId(), btn.getPrice(), gcp.getResponse().getContent().getGoodsName());
																PayListener.this.pay(gcp.getRequest().getShopId(), pp, tempGoods);
															}
														});
													}
												});
									}
								}
							}
						});
			}
		} catch (JSONException e) {
			// A malformed external message is rethrown unchecked to the caller.
			throw new RuntimeException(e);
		}
	
	}

	/**
	 * Needs a non-empty pay-way list. When the list is empty it shows a buy-error toast and
	 * answers 1007 if an init is already running. Otherwise it starts a new payInit and answers
	 * 1008, and PayManager never receives pp. With pay ways present it resolves the goods, prices
	 * the order and calls requestBuyProp.
	 */
	private void pay(int shopid, final PayParams pp, GoodsItem tempGoods) {
		Log.d("xxx", "ccccccccc3");
		List<PayWay> payways = PayWayProvider.getInstance(mContext).getPayWayList();
		if (payways.isEmpty()) {
			Log.d("xxx", "payways.isEmpty() 222222");
			LogUtil.w("支付时检查支付列表为空,正在初始化或重新初始化");
			Toast.makeText(mContext, mContext.getString(R.string.buyerror), Toast.LENGTH_LONG).show();
			if (PayRequestManager.getInstance().isPayIniting()) {
				nativeOnSDKPayEventWrapper(pp, new Result(1007));
				Log.d("xxx", "3333333");
			} else {
				PayRequestManager.getInstance().payInit(null);
				Log.d("xxx", "44444");
				nativeOnSDKPayEventWrapper(pp, new Result(1008));
			}
		} else {
			Log.d("xxx", "payways.isEmpty() 111111111");
			// A shopid already known to GoodsItemProvider wins; tempGoods is used only for unknown
			// ids.
			GoodsItem goodsItem = GoodsItemProvider.getInstance().findGoodsItemById(shopid);
			if (null == goodsItem) { // FastBuyModel 值拷贝的 goodsItem
				Log.d("xxx", "5555");
				goodsItem = tempGoods;
				// Copies the last successful pay sign stored for this shop id in
				// FastBuyModel.lastPayGoods. It then matches pay ways and registers the item, so a
				// later lookup of the same id finds it.
				Iterator<Integer> it = FastBuyModel.lastPayGoods.keySet().iterator();
				while (it.hasNext()) {
					int id = it.next();
					if (id == goodsItem.shopID) {
						goodsItem.lastSucPaySign = FastBuyModel.lastPayGoods.get(id);
					}
				}
				PayWayProvider.getInstance(mContext).matchGoodsItem(goodsItem);
				GoodsItemProvider.getInstance().add(goodsItem);
			}
			Log.d("xxx", "66666");
			// The amount comes from pp's own goods item, not the local goodsItem: pointValue times
			// count, e.g. 600 and count 2 give 1200.
			pp.setPlist(PayManager.getPlistString()).setAmount(pp.getGoodsItem().pointValue * pp.getCount());
			
			// isNotEnoughLedou sources switch the UI to the crying background.
			if (PayParams.PayFrom.isNotEnoughLedou(pp.getPayFrom())) {
				pp.setUiGirlType(PayParams.UI_MM_BG_CRY);
				Log.d("xxx", "77777");
			}

			// 首充，限时折扣，活动界面
			if (PayParams.PayFrom.isMarketBuy(pp.getPayFrom())
					|| PayParams.PayFrom.isFirstOrPromotion(pp.getPayFrom())) {
				// Title and desc from the message are cleared for these sources.
				pp.setTitle("").setDesc("");
				Log.d("xxx", "88888");
			}
			
			Log.d("xxx", "99999");
			PayManager.getInstance(mContext).requestBuyProp(pp);
		}
	}

	/* ========== 反馈 ========== */

	// 支付反馈:
	// {"code":0, "error":"出错信息"，"callbackInfo":"透传回调信息"，"signtype":
	// 1,"orderno":"订单号或其它可追查的信息"}	
	public static void nativeOnSDKPayEventWrapper(PayParams p, Result res) {
		// code, error and callbackInfo are always present. signtype and orderno appear only when
		// pp has a response. external appears only for a non-empty string, which must itself parse
		// as JSON.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("code", res.getCode());
			jobj.put("error", res.getError());
			jobj.put("callbackInfo", p.getCallbackInfo());
			if (p.getResponse() != null) {
				jobj.put("signtype", p.getResponse().getSigntype());
			}
			if (p.getResponse() != null) {
				// putOpt leaves orderno out when it is null.
				jobj.putOpt("orderno", p.getResponse().getOrderno());
			}
			if (!TextUtils.isEmpty(res.getExternal())) {
				JSONObject jext = new JSONObject(res.getExternal());
				jobj.putOpt("external", jext);
			}
		} catch (JSONException e) {
			LogUtil.e(e);
		}
		String jsonStr = jobj.toString();
		LogUtil.d("nativeOnSDKPayEventWrapper() "+jsonStr);
		// Sent even after a JSONException, carrying the fields added before the failure, e.g.
		// without external if that string failed to parse.
		MingyouPay.nativeOnSDKPayEvent(jsonStr);
	}

	// 登录反馈:
	// {"code":0, "error":"出错信息", "token":"", "external":""}
	public static void nativeOnSDKLoginWrapper(Result res, String token) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("code", res.getCode());
			jobj.put("error", res.getError());
			jobj.put("external", res.getExternal());
			// A null or empty token is sent as ""; a null external drops that key, since org.json
			// put removes a key given null.
			jobj.put("token", TextUtils.isEmpty(token) ? "" : token);
		} catch (JSONException e) {
			LogUtil.e(e);
		}
		String jsonStr = jobj.toString();
		LogUtil.d("nativeOnSDKLoginWrapper() "+jsonStr);
		MingyouPay.nativeOnSDKLogin(jsonStr);
	}

	// 登出反馈:
	// {"code":0, "error":"出错信息", "callbackInfo":"透传回调信息", "external":""}
	public static void nativeOnSDKLogoutWrapper(Result res,
			String callbackInfo) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("code", res.getCode());
			jobj.put("error", res.getError());
			jobj.put("external", res.getExternal());
			// Same shape as the login reply, with callbackInfo in place of token and the same
			// empty-string default.
			jobj.put("callbackInfo", TextUtils.isEmpty(callbackInfo) ? ""
					: callbackInfo);
		} catch (JSONException e) {
			LogUtil.e(e);
		}
		String jsonStr = jobj.toString();
		LogUtil.d("nativeOnSDKLogoutWrapper() "+jsonStr);
		MingyouPay.nativeOnSDKLogout(jsonStr);
	}

}
