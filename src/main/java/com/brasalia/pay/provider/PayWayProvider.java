/*
 * Singleton list of pay ways, set by pay init and used to link goods to the ways that sell them.
 */
package com.brasalia.pay.provider;

import android.content.Context;

import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.PayWay;
import com.brasalia.pay.model.SubScript;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 支付初始化得到的支付方式列表，为空表示还不能支付
 */
public class PayWayProvider {
	private static PayWayProvider instance = new PayWayProvider();

	/**
	 * Copy-on-write, so a reader that is iterating sees a snapshot while init replaces the
	 * contents.
	 */
	private List<PayWay> payWayList = new CopyOnWriteArrayList<PayWay>();

	private PayWayProvider() {
	}

	/**
	 * The context argument is ignored.
	 */
	public static PayWayProvider getInstance(Context context) {
		return instance;
	}

	public List<PayWay> getPayWayList() {
		return payWayList;
	}

	public void setPayWayList(List<PayWay> payWays) {
		payWayList.clear();
		payWayList.addAll(payWays);
	}

	/**
	 * 把列出该商品的支付方式加到商品上，角标与比例取自支付方式的商品属性
	 */
	public void matchGoodsItem(GoodsItem goodsItem) {
		for (PayWay payWay : payWayList) {
			for (PayWay.PropItem prop : payWay.props) {
				if (prop.shopid == goodsItem.shopID) {
					goodsItem.addSubScriptWithPayWay(new SubScript(payWay, prop.bonusIconId, prop.bonusRatio));
					// Only the first prop matching the shopID in each way is used, so each way
					// adds at most one SubScript to a given item.
					break;
				}
			}
		}
	}
}
