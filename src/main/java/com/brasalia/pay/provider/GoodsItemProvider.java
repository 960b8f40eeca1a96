/*
 * Singleton map from shopid to goods, filled by pay init and emptied by clearInit.
 */
package com.brasalia.pay.provider;

import com.brasalia.pay.model.GoodsItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 支付初始化得到的商品，按shopid查找
 */
public class GoodsItemProvider {
	private static GoodsItemProvider instance = new GoodsItemProvider();

	private Map<Integer, GoodsItem> goodsItems = new ConcurrentHashMap<Integer, GoodsItem>();

	private GoodsItemProvider() {
	}

	public static GoodsItemProvider getInstance() {
		return instance;
	}

	public GoodsItem findGoodsItemById(int shopid) {
		// Returns null for an unknown id, and for every id while an init has the map cleared.
		return goodsItems.get(shopid);
	}

	public void add(GoodsItem goodsItem) {
		// A later item with the same shopID replaces the earlier one.
		goodsItems.put(goodsItem.shopID, goodsItem);
	}

	public void clear() {
		goodsItems.clear();
	}
}
