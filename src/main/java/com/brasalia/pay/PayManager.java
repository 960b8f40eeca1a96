/*
 * Entry point for buying. requestBuyProp opens a single-way or multi-way payment dialog, while
 * payWithNoPlist and mSMSBuy place orders through PayRequestManager. netReceive copies
 * server-pushed switches into static shared state: PLIST_TABLE, the FastBuyModel fields,
 * PayGlobalParams and ServerDialog.SERVER_PHONE. initPlistString must run after the table changes
 * so that getPlistString reflects the new keys. When an order completes, a successful sign type is
 * recorded on the goods and in FastBuyModel, and every result then goes to
 * PayUtils.showOrderResultDialog on the main thread.
 */
package com.brasalia.pay;

import android.content.Context;
import android.text.TextUtils;

import com.brasalia.pay.gift.WanRenChangRequestManager;
import com.brasalia.pay.model.FastBuyModel;
import com.brasalia.pay.ui.ServerDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付流程：选择支付框、下单、短信确认，结果交给PayUtils.showOrderResultDialog
 */
public class PayManager {

	/*支付通道表：通道id -> 名称，由支付初始化和服务器下发填入*/
	public static Map<String, String> PLIST_TABLE = new ConcurrentHashMap<String, String>();
	/*为true时下单扩展信息带<pre_sign>*/
	public static boolean IS_SKY_MDO_SHOW_MSG = false;
	/*短信支付的签名类型*/
	public static final int SIGNTYPE_SMS = 227;

	/**
	 * Cached comma-joined key list; it stays stale until initPlistString runs after PLIST_TABLE
	 * changes.
	 */
	private static String plistString = "";
	private static PayManager instance;

	private Context mContext;

	private PayManager(Context context) {
		mContext = context;
	}

	public static synchronized PayManager getInstance(Context context) {
		if (instance == null) {
			instance = new PayManager(context);
		}
		// The context is replaced on every call, so later dialogs and callbacks use whichever
		// context was passed most recently.
		instance.mContext = context;
		return instance;
	}

	/** 由通道表生成随订单上报的plist串："id1,id2,..." */
	public static void initPlistString() {
		// Example: keys "3" and "7" give "3,7" or "7,3", because ConcurrentHashMap has no fixed
		// key order; an empty table gives an empty string.
		plistString = TextUtils.join(",", PLIST_TABLE.keySet());
	}

	public static String getPlistString() {
		return plistString;
	}

	/** 支付初始化成功后的第三方支付准备：拉取万人场商品列表 */
	public void thirdPayInit() {
		WanRenChangRequestManager.getInstance(mContext).wanRenChangInit();
	}

	/**
	 * 接收服务器下发的通道与短信信息，只应用json中出现的项：
	 * plist(通道表), smsoff, lastpay, singlepay, fastcancel(0/1), largeids, sikai, phone
	 */
	public void netReceive(String json) throws JSONException {
		JSONObject jobj = new JSONObject(json);
		if (jobj.has("plist")) {
			JSONObject jPlist = jobj.getJSONObject("plist");
			// The table is cleared before refilling, so a plist object replaces the whole table
			// rather than merging into it, and an empty object leaves it empty.
			PLIST_TABLE.clear();
			for (Iterator<String> it = jPlist.keys(); it.hasNext();) {
				String key = it.next();
				PLIST_TABLE.put(key, jPlist.getString(key));
			}
			initPlistString();
		}
		if (jobj.has("smsoff")) {
			// Each flag compares with 1, so any other integer turns it off. getInt throws
			// JSONException on a non-numeric value, which stops processing with the earlier keys
			// already applied and the later ones skipped.
			PayGlobalParams.getInstance().setSmsOff(jobj.getInt("smsoff") == 1);
		}
		if (jobj.has("lastpay")) {
			FastBuyModel.lastPayOn = jobj.getInt("lastpay") == 1;
		}
		if (jobj.has("singlepay")) {
			FastBuyModel.singlePayOn = jobj.getInt("singlepay") == 1;
		}
		if (jobj.has("fastcancel")) {
			FastBuyModel.fastCancelPliston = jobj.getInt("fastcancel") == 1;
		}
		if (jobj.has("largeids")) {
			JSONArray jIds = jobj.getJSONArray("largeids");
			// largeids is copied into a fresh array; for example [101,205] becomes {101,205}, and
			// an empty array clears the list.
			int[] ids = new int[jIds.length()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = jIds.getInt(i);
			}
			FastBuyModel.largeIDs = ids;
		}
		if (jobj.has("sikai")) {
			FastBuyModel.sikaiMsg = jobj.getString("sikai");
		}
		if (jobj.has("phone")) {
			ServerDialog.SERVER_PHONE = jobj.getString("phone");
		}
	}

	/** 单一支付框或多种支付选择框 */
	public void requestBuyProp(PayParams pp) {
		if (PayUtils.isUseSingleDialog(pp.getGoodsItem())) {
			PayUtils.showSinglePayDialog(mContext, pp);
		} else {
			PayUtils.showMutilPayDialog(mContext, pp);
		}
	}

	/** 按pp的签名类型下单(不带plist)，查到结果即回调 */
	public void payWithNoPlist(PayParams pp) {
		// waitUser is false, so the transaction queries the payment result right after the order
		// succeeds.
		order(pp.setPayWithNoPlist(true), false);
	}

	/** 短信支付：下单后由用户在短信提示框中确认(resume 1)或取消(resume 2) */
	public void mSMSBuy(PayParams pp) {
		// Ordering with waitUser true makes the background transaction block after placing the
		// order until resume is called on it, so no result callback arrives until the prompt's
		// user step resumes it.
		order(pp.setSignType(SIGNTYPE_SMS), true);
		PayUtils.showSMSPromptDialog(mContext, pp);
	}

	private void order(final PayParams pp, boolean waitUser) {
		// The context is captured now, because getInstance can swap mContext before the
		// asynchronous callback runs.
		final Context context = mContext;
		// Called before the transaction thread starts, so whatever it puts on pp is in place when
		// exec reads pp's fields.
		PayUtils.setPayExternal(pp);
		// The transaction handle is stored on pp so the user step can later call resume on it.
		pp.setOrderTransaction(PayRequestManager.getInstance().order(pp, waitUser,
				new PayRequestManager.OnOrderCompleteListener() {
					@Override
					public void onOrderComplete(Result result) {
						// Runs on the main thread through PayRequestManager's handler; failures
						// and errors skip the bookkeeping but still reach the result dialog.
						if (result.getCode() == PayRequestManager.PAY_SUCCESS) {
							// 记下成功的支付方式，快捷支付沿用
							FastBuyModel.lastPayGoods.put(pp.getShopid(), pp.getSignType());
							pp.getGoodsItem().lastSucPaySign = pp.getSignType();
						}
						PayUtils.getInstance().showOrderResultDialog(context, result, pp);
					}
				}));
	}
}
