/*
 * Holds the settings of one payment request in a mutable object whose setters mostly return this,
 * so callers can chain them. The nested PayFrom packs a source id above six flag bits and decodes
 * those bits into fast-buy and not-enough-ledou checks. setPayFrom runs that decoding once and
 * caches the fast-buy result, which changeFastBuy may then override. The goods item is looked up
 * lazily from GoodsItemProvider by shop id and kept afterwards. A static helper maps the girl
 * background type to a drawable resource id.
 */
package com.brasalia.pay;

import com.brasalia.pay.gift.GiftContentParams;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.provider.GoodsItemProvider;

/**
 * Pay parameters and pay source flags.
 */
public class PayParams extends PayParamsSuper{
    /**
     * Values for dataType; new instances default to DATATYPE_PURCHASE.
     */
    public static final int DATATYPE_DEPOSIT = 1;
    public static final int DATATYPE_PURCHASE = 2;

    /**
     * Background types accepted by setUiGirlType and mapped to drawables by getUiGirlResId.
     */
    public static final int UI_MM_BG_KAWAYI = 0;
    public static final int UI_MM_BG_HAPPY = 1;
    public static final int UI_MM_BG_CRY = 2;

    /**
     * Pay source flags. The low bits mark fast buy and not enough ledou,
     * the source id sits above {@code FLAG_SHIFT}.
     */
    public static class PayFrom {
        /**
         * Source ids are shifted left by this many bits so the low six bits stay free for flags;
         * for example 6 << 6 is 384.
         */
        private static final int FLAG_SHIFT = 6;
        /**
         * A value below 64 carries no source id, and both flag checks below reject it before
         * testing any bit.
         */
        private static final int MIN_VALUE = 1 << FLAG_SHIFT; // 64
        public static final int MARKET = MIN_VALUE;
        /**
         * Both flag bits are set here (3 is fast buy 2 plus not enough ledou 1), so 384 | 3 = 387
         * passes isFastBuy and isNotEnoughLedou.
         */
        public static final int BANKRUPT_GAME_READY = (6 << FLAG_SHIFT) | 3;
        public static final int BANKRUPT_GAME_OVER = (7 << FLAG_SHIFT) | 3;
        /**
         * Fast-buy sources set only the bit of value 2; FASTBUY_PLAYING is 5 << 6 | 2 = 322, which
         * is fast buy but not a ledou shortage.
         */
        public static final int FASTBUY_PLAYING = (5 << FLAG_SHIFT) | 2;
        public static final int FASTBUY_LOTTERY = (8 << FLAG_SHIFT) | 2;

        public static final int FASTBUY_FIRST = (3 << FLAG_SHIFT) | 2;
        public static final int FASTBUY_PROMOTION = (4 << FLAG_SHIFT) | 2;

        public static final int FASTBUY_VIP = (9 << FLAG_SHIFT) | 2;
        public static final int FASTBUY_GIFT = (10 << FLAG_SHIFT) | 2;

        public static final int FASTBUY_LIVE_LEDOU = (11 << FLAG_SHIFT) | 2;
        public static final int FASTBUY_LIVE_DIAMONDS = (12 << FLAG_SHIFT) | 2;

        /**
         * Bit tested by isFastBuy; the bit of value 1 below is tested by isNotEnoughLedou.
         */
        private static final int FASTBUY_MASK = 2;
        private static final int NOT_ENOUGH_LEDOU_MASK = 1;
        public static final int FASTBUY_WEB = ( 13 << FLAG_SHIFT ) | 2;
        public static final int FASTBUY_WANRENCHANG_NO_GOODS = ( 15 << FLAG_SHIFT ) | 2;
        public static final int FASTBUY_WANRENCHANG_HAS_GOODS = ( 14 << FLAG_SHIFT ) | 2;
        public static final int FASTBUY_ADD_BARITEM = ( 2 << FLAG_SHIFT ) | 2;

        /**
         * MARKET (64) has no flag bits and so is not fast buy; 0 and other values under 64 fail
         * the range test whatever their low bits.
         */
        public static boolean isFastBuy(int payFrom) {
            return payFrom >= MIN_VALUE && (payFrom & FASTBUY_MASK) != 0;
        }
        /**
         * Plain negation, so the unset default 0 and any value under 64 count as market buys.
         */
        public static boolean isMarketBuy(int payFrom) {
            return !isFastBuy(payFrom);
        }

        /**
         * Same range guard as isFastBuy, so a value under 64 with the bit of value 1 set still
         * returns false.
         */
        public static boolean isNotEnoughLedou(int payFrom) {
            return payFrom >= MIN_VALUE && (payFrom & NOT_ENOUGH_LEDOU_MASK) != 0;
        }
        /**
         * Exact matches only; other fast-buy sources return false.
         */
        public static boolean isFirstOrPromotion(int payFrom) {
            return payFrom == FASTBUY_FIRST || payFrom == FASTBUY_PROMOTION;
        }
    }

    private String title;
    private String desc;
    private int count = 1;
    /**
     * Defaults are one item of purchase type; payFrom starts at 0, which decodes as a market buy.
     */
    private int dataType = PayParams.DATATYPE_PURCHASE;
    private int payFrom;

    /**
     * Cached from payFrom in setPayFrom rather than recomputed on each read, so it can disagree
     * with payFrom after changeFastBuy.
     */
    private boolean isFastBuy;
    /**
     * Kept non-null because setCallbackInfo replaces null with an empty string.
     */
    private String callbackInfo = "";

    private int shopid;
    private int signType;
    private boolean isRetry;
    private boolean isPayResultNeedRetry;

    private int uiGirlType = UI_MM_BG_KAWAYI; //mm_bg 类型

    private int amount;
    /**
     * These start empty, but their setters store null as given, unlike setCallbackInfo.
     */
    private String plist = "";
    private String ext = "";
    private boolean payWithNoPlist = false;



    /**
     * transient keeps this out of default Java serialization; after such a round trip it is null
     * and getGoodsItem looks it up again by shopid.
     */
    private transient GoodsItem goodsItem;
    private Response response;
    private PayRequestManager.OrderTransaction orderTransaction;

    private GiftContentParams giftContentParams;

    public PayParams() {
    }

    public int getUiGirlType() {
        return uiGirlType;
    }

    /**
     * @param type
     * @see PayParams#UI_MM_BG_KAWAYI ...
     */
    public PayParams setUiGirlType(int type) {
        uiGirlType = type;
        return this;
    }

    /** get ui res by {@link PayParams#getUiGirlType()} */
    public static int getUiGirlResId(int type) {
        // Unknown types match no case and return -1, which is not a drawable id.
        int id = -1;
        switch (type) { // kawayi, happy, cry
            case UI_MM_BG_HAPPY:
                id = R.drawable.meinv_happy;
                break;
            case UI_MM_BG_CRY:
                id = R.drawable.meinv_cry;
                break;
            case UI_MM_BG_KAWAYI:
                id = R.drawable.meinv_kawayi;
                break;
        }
        return id;
    }

    public GoodsItem getGoodsItem() {
        // Looked up once and cached, so a later setShopid does not refresh an item already loaded;
        // a lookup that returns null is retried on the next call.
        if (goodsItem == null)
            goodsItem = GoodsItemProvider.getInstance().findGoodsItemById(shopid);
        return goodsItem;
    }

    /** how many items buy. */
    public int getCount() {
        return count;
    }
    public PayParams setCount(int count) {
        this.count = count;
        return this;
    }

    public String getTitle() {
        return title;
    }
    public PayParams setTitle(String title) {
        this.title = title;
        return this;
    }
    public String getDesc() {
        return desc;
    }
    public PayParams setDesc(String desc) {
        this.desc = desc;
        return this;
    }
    public int getDataType() {
        return dataType;
    }
    public PayParams setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public int getPayFrom() {
        return this.payFrom;
    }
    public PayParams setPayFrom(int payFrom) {
        this.payFrom = payFrom;
        // Recomputes the cached flag on every call, so an earlier changeFastBuy override is lost;
        // call changeFastBuy after setPayFrom.
        isFastBuy = PayFrom.isFastBuy(this.payFrom);
        return this;
    }

    public boolean isFastBuy() {
        return isFastBuy;
    }
    /** Overrides the fast-buy flag derived from the pay source. */
    public PayParams changeFastBuy(boolean isFastBuy) {
        // Only this field changes; payFrom and the PayFrom checks on it still report the source's
        // own bits.
        this.isFastBuy = isFastBuy;
        return this;
    }

    public String getCallbackInfo() {
        return callbackInfo;
    }
    public PayParams setCallbackInfo(String callbackInfo) {
        this.callbackInfo = callbackInfo == null ? "" : callbackInfo;
        return this;
    }
    public int getShopid() {
        return shopid;
    }
    public PayParams setShopid(int shopid) {
        this.shopid = shopid;
        return this;
    }

    public int getSignType() {
        return signType;
    }
    public PayParams setSignType(int signType) {
        this.signType = signType;
        return this;
    }

    public boolean isRetry() {
        return isRetry;
    }
    public PayParams setRetry(boolean isRetry) {
        this.isRetry = isRetry;
        return this;
    }

    public boolean isPayResultNeedRetry() {
        return isPayResultNeedRetry;
    }
    public PayParams setPayResultNeedRetry(boolean isPayResultNeedRetry) {
        this.isPayResultNeedRetry = isPayResultNeedRetry;
        return this;
    }

    public String getPlist() {
        return plist;
    }

    public PayParams setPlist(String plist) {
        this.plist = plist;
        return this;
    }

    public int getAmount() {
        return amount;
    }

    public PayParams setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    public String getExt() {
        return ext;
    }

    public PayParams setExt(String ext) {
        this.ext = ext;
        return this;
    }

    public boolean isPayWithNoPlist() {
        return payWithNoPlist;
    }

    public PayParams setPayWithNoPlist(boolean payWithNoPlist) {
        this.payWithNoPlist = payWithNoPlist;
        return this;
    }

    public PayRequestManager.OrderTransaction getOrderTransaction() {
        return orderTransaction;
    }

    public PayParams setOrderTransaction(PayRequestManager.OrderTransaction orderTransaction) {
        this.orderTransaction = orderTransaction;
        return this;
    }

    /**
     * Implements the response accessors of PayParamsSuper with a plain field.
     */
    @Override
    public Response getResponse() {
        return response;
    }

    @Override
    public void setResponse(Response response) {
        this.response = response;
    }

    public GiftContentParams getGiftContentParams() {
        return giftContentParams;
    }

    /**
     * Unlike most setters here it returns void, so it cannot be chained.
     */
    public void setGiftContentParams(GiftContentParams giftContentParams) {
        this.giftContentParams = giftContentParams;
    }
}
