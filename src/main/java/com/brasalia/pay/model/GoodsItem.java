/*
 * A purchasable item, parsed from server JSON or built directly. SubScript entries added by
 * PayWayProvider.matchGoodsItem link it to the pay ways that sell it. getPayWays lists every
 * linked way, and getAdjustPayWays narrows that list to the ways that flag this item for fast buy,
 * falling back to all of them.
 */
package com.brasalia.pay.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品：价格(pointValue，单位分)与能购买它的支付方式(角标)
 */
public class GoodsItem {
	public int shopID;
	public int pointValue;
	public String goodsName = "";
	public String goodsDescrip = "";
	public String goodsPresented = "";
	/*上次支付成功的签名类型，没有时为-1*/
	public int lastSucPaySign = -1;

	private ArrayList<SubScript> subScripts = new ArrayList<SubScript>();

	/**
	 * {"shopid":1,"pointValue":600,"name":"","desc":"","present":""}，shopid必填
	 */
	public GoodsItem(JSONObject jobj) throws JSONException {
		// Only shopid is required; missing optional fields become 0 or an empty string.
		shopID = jobj.getInt("shopid");
		pointValue = jobj.optInt("pointValue");
		goodsName = jobj.optString("name");
		goodsDescrip = jobj.optString("desc");
		goodsPresented = jobj.optString("present");
	}

	public GoodsItem(int shopid, int pointValue, String name) {
		this.shopID = shopid;
		this.pointValue = pointValue;
		this.goodsName = name;
	}

	public ArrayList<PayWay> getPayWays() {
		ArrayList<PayWay> payWays = new ArrayList<PayWay>();
		for (SubScript s : subScripts) {
			payWays.add(s.payway);
		}
		return payWays;
	}

	/**
	 * 快捷支付只取标明可快捷购买本商品的支付方式，没有时取全部
	 */
	public List<PayWay> getAdjustPayWays(boolean fastBuy) {
		ArrayList<PayWay> payWays = new ArrayList<PayWay>();
		for (SubScript s : subScripts) {
			for (PayWay.PropItem prop : s.payway.props) {
				// With fastBuy false nothing matches, so getPayWays() is returned. Example: with
				// two linked ways where only one has a fast-buy prop for this shopID, only that
				// one way is returned.
				if (fastBuy && prop.shopid == shopID && prop.isFastBuy) {
					payWays.add(s.payway);
					// The break keeps a way from being added twice when several of its props
					// match.
					break;
				}
			}
		}
		return payWays.isEmpty() ? getPayWays() : payWays;
	}

	public ArrayList<SubScript> getSubScripts() {
		// Returns the live list, so changes made by callers affect this item.
		return subScripts;
	}

	public void addSubScriptWithPayWay(SubScript subScript) {
		subScripts.add(subScript);
	}
}
