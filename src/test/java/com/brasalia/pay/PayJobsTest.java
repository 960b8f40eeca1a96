/*
 * Exercises the pay side that the engine reaches through MingyouPay: init against the stub pay
 * server, the server's pay event, buying through one-way or multi-way dialogs, and destroyGame. It
 * also covers the PayUtils and PayFrom helpers. Setup builds a BaseActivity, sends its handler
 * message 10 and idles, then resets the static FastBuyModel switches and the engine log, since
 * those statics outlive each test. Results are read from the last nativeOnSDKPayEvent line parsed
 * as JSON, from the orders the pay service records, and from the dialogs on screen. SIM operator
 * codes are set on the TelephonyManager shadow to choose which pay entries appear.
 */
package com.brasalia.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasalia.pay.PayParams.PayFrom;
import com.brasalia.pay.gift.WanRenChangRequestManager;
import com.brasalia.pay.jni.MingyouPay;
import com.brasalia.pay.model.FastBuyModel;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.PayWay;
import com.brasalia.pay.model.SubScript;
import com.brasalia.pay.provider.GameInfoProvider;
import com.brasalia.pay.provider.GoodsItemProvider;
import com.brasalia.pay.provider.PayWayProvider;
import com.brasalia.pay.ui.CustomDialog;
import com.brasalia.pay.ui.PayProgressDialog;
import com.brasalia.pay.ui.SelectPayDialog;
import com.brasalia.pay.ui.ServerDialog;
import com.valvatix.game.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.engine.EngineLog;
import stub.server.PayService;
import stub.server.StubServer;

/** Pay init, server pay event, buying, destroyGame, then the pay rules and helpers. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
	/**
	 * Init JSON whose %s is the token: an empty token makes init fail and leaves no pay ways,
	 * while any other value is accepted.
	 */
	private static final String INIT = "{\"brand\":1,\"cid\":3,\"gameid\":77,\"gamever\":\"1.0\",\"scid\":\"s1\",\"token\":\"%s\",\"uid\":12345}";
	private BaseActivity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		activity.mHandler.sendEmptyMessage(10);
		idle();
		// onGamePayEvent sets these static switches, so each test starts with every switch off and
		// no large goods.
		FastBuyModel.lastPayOn = FastBuyModel.singlePayOn = FastBuyModel.fastCancelPliston = false;
		FastBuyModel.largeIDs = new int[0];
		EngineLog.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
		}
	}

	private static void init(String token) throws InterruptedException {
		MingyouPay.initMingyouPay(String.format(INIT, token));
		// Init runs in the background; after it ends, one more idle runs whatever it posted to the
		// main thread.
		waitFor(() -> !PayRequestManager.getInstance().isPayIniting());
		idle();
	}

	private static void doPay(int shopid, int payFrom, String more) {
		// callbackInfo is "cb" plus the shopid, so a report can be matched to its purchase, and
		// `more` is spliced in unchanged. For example, 773 with ",\"count\":2" gives callbackInfo
		// "cb773" and a count of 2.
		MingyouPay.doPay("{\"payFromType\":" + payFrom + ",\"callbackInfo\":\"cb" + shopid + "\"" + more
				+ ",\"goodsItem\":{\"shopid\":" + shopid + ",\"pointValue\":500}}");
	}

	private static JSONObject payEvent() throws Exception {
		waitFor(() -> EngineLog.last("nativeOnSDKPayEvent") != null);
		String l = EngineLog.last("nativeOnSDKPayEvent");
		// Keeps the text between the first '(' and the last ')', so nativeOnSDKPayEvent({...})
		// yields {...}.
		return new JSONObject(l.substring(l.indexOf('(') + 1, l.lastIndexOf(')')));
	}

	private static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
		// Waits until the newest dialog has the given type and is showing.
		waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	private void simCard(String operator) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	@Test
	public void initMingyouPayReadiesPayWaysGoodsPlistAndWanRenChangList() throws Exception {
		WanRenChangRequestManager.goodsItemList.clear();
		MingyouPay.initMingyouPay(String.format(INIT, "tk1"));
		// A pay started while init is still running is answered at once with 1007 and a buyerror
		// toast; it does not wait for init.
		assertTrue(PayRequestManager.getInstance().isPayIniting());
		doPay(771, PayFrom.MARKET, "");
		assertEquals(1007, payEvent().getInt("code"));
		assertEquals(activity.getString(R.string.buyerror), ShadowToast.getTextOfLatestToast());
		// The goods list was emptied above, so reaching five entries shows that init filled it.
		waitFor(() -> WanRenChangRequestManager.goodsItemList.size() == 5);
		List<Integer> signs = new ArrayList<>();
		for (PayWay w : PayWayProvider.getInstance(activity).getPayWayList()) {
			signs.add(w.payType);
		}
		// The pay ways arrive as pay types 1, 147 and 227, and goods 771 can use all three while
		// 773 has only one.
		assertEquals(Arrays.asList(1, 147, 227), signs);
		assertEquals(3, GoodsItemProvider.getInstance().findGoodsItemById(771).getPayWays().size());
		assertEquals(1, GoodsItemProvider.getInstance().findGoodsItemById(773).getPayWays().size());
		// The plist also names 103 next to the pay types.
		assertTrue(Arrays.asList(PayManager.getPlistString().split(",")).containsAll(Arrays.asList("1", "147", "227", "103")));
		assertEquals("400-800-0077", ServerDialog.SERVER_PHONE);
	}

	@Test
	public void refusedInitLeavesNoPayWaysAndPayRestartsInitWith1008() throws Exception {
		// With an empty token no pay ways are set up. A pay made after a token is set restarts
		// init, reports 1008, and the ways arrive once that init ends.
		init("");
		assertTrue(PayWayProvider.getInstance(activity).getPayWayList().isEmpty());
		GameInfoProvider.getInstance().getGameInfo().setToken("tk5");
		doPay(771, PayFrom.MARKET, "");
		assertTrue(PayRequestManager.getInstance().isPayIniting());
		assertEquals(1008, payEvent().getInt("code"));
		waitFor(() -> !PayWayProvider.getInstance(activity).getPayWayList().isEmpty());
	}

	@Test
	public void onGamePayEventAppliesWhatTheServerSent() throws Exception {
		// Each field lands in its own static: plist fills PLIST_TABLE, smsoff sets
		// PayGlobalParams, the three flags go to FastBuyModel, largeids marks large goods, and
		// sikai and phone are copied as given.
		MingyouPay.onGamePayEvent("{\"plist\":{\"103\":\"移动\"},\"smsoff\":1,\"lastpay\":1,\"singlepay\":1,\"fastcancel\":1,"
				+ "\"largeids\":[771,772],\"sikai\":\"四开\",\"phone\":\"400-1\"}");
		assertEquals("103", PayManager.getPlistString());
		assertTrue(PayManager.PLIST_TABLE.containsKey("103"));
		assertTrue(PayGlobalParams.getInstance().isSmsOff());
		assertTrue(FastBuyModel.lastPayOn && FastBuyModel.singlePayOn && FastBuyModel.fastCancelPliston);
		assertTrue(PayUtils.isLargeGoodsItem(772));
		assertEquals("四开", FastBuyModel.sikaiMsg);
		assertEquals("400-1", ServerDialog.SERVER_PHONE);
		// Malformed JSON changes nothing that was applied before.
		MingyouPay.onGamePayEvent("{bad");
		assertEquals("103", PayManager.getPlistString());
	}

	@Test
	public void doPayOneWayGoodsOrdersAndReportsUnpaid() throws Exception {
		init("tk2");
		// Goods 773 has only pay type 269, so no choice dialog shows: the order is made at once,
		// and since it is unpaid the engine gets PAY_FAILED with that order number.
		doPay(773, PayFrom.FASTBUY_PLAYING, ",\"count\":2");
		JSONObject ev = payEvent();
		assertEquals(PayRequestManager.PAY_FAILED, ev.getInt("code"));
		assertEquals("cb773", ev.getString("callbackInfo"));
		assertEquals(269, ev.getInt("signtype"));
		assertEquals(PayService.lastOrderNo, ev.getString("orderno"));
		Map<String, String> order = PayService.ORDERS.get(PayService.lastOrderNo);
		// The recorded order carries amount 6000, datatype 2, an empty plist, and the pay source
		// as btnid inside ext.
		assertEquals("6000", order.get("amount"));
		assertEquals("2", order.get("datatype"));
		assertEquals("", order.get("plist"));
		assertTrue(order.get("ext").contains("<btnid>" + PayFrom.FASTBUY_PLAYING + "</btnid>"));
	}

	@Test
	public void smsPayConfirmedAfterTheTestMarksTheOrderPaidReportsPaid() throws Exception {
		// Operator 46000 is the card on which the SMS entry is offered in these tests.
		simCard("46000");
		init("tk3");
		doPay(771, PayFrom.MARKET, ",\"title\":\"T\"");
		SelectPayDialog d = shown(SelectPayDialog.class);
		// The dialog title comes from the goods, 60万乐豆, not from the "T" passed in.
		assertEquals("60万乐豆", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
		// Cleared so that the wait below sees the order this click creates.
		PayService.lastOrderNo = null;
		d.findViewById(R.id.btn_SMS_buy).performClick();
		CustomDialog prompt = shown(CustomDialog.class);
		assertTrue(((TextView) prompt.findViewById(R.id.tvMsg)).getText().toString().contains("60万乐豆(赠1张记牌器)"));
		waitFor(() -> PayService.lastOrderNo != null);
		// The order is marked paid before the user confirms. The confirm then finds it paid,
		// reports PAY_SUCCESS with SMS type 227, and remembers 227 as the last pay way for 771.
		StubServer.markPaid(PayService.lastOrderNo);
		prompt.findViewById(R.id.btnConfir).performClick();
		JSONObject ev = payEvent();
		assertEquals(PayRequestManager.PAY_SUCCESS, ev.getInt("code"));
		assertEquals(227, ev.getInt("signtype"));
		assertEquals(PayService.lastOrderNo, ev.getString("orderno"));
		assertEquals(Integer.valueOf(227), FastBuyModel.lastPayGoods.get(771));
	}

	@Test
	public void multiPayUnpaidOnlyToastsEachCancelReports1010QuickCancelOffersThePayChoiceAgain() throws Exception {
		simCard("46000");
		init("tk4");
		doPay(772, PayFrom.FASTBUY_PLAYING, ",\"title\":\"T\"");
		SelectPayDialog d = shown(SelectPayDialog.class);
		assertEquals("T", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
		// Goods 772 uses the given title "T". An unpaid Alipay order here only toasts 购买未成功 and
		// sends nothing to the engine, and its count is "1" because none was given.
		d.findViewById(R.id.btn_ali_Pay).performClick();
		waitFor(() -> "购买未成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(EngineLog.last("nativeOnSDKPayEvent"));
		assertEquals("1", PayService.ORDERS.get(PayService.lastOrderNo).get("count"));
		doPay(772, PayFrom.MARKET, "");
		// Closing the choice by its cancel icon, by the back key, or by cancelling the SMS prompt
		// each reports 1010.
		shown(SelectPayDialog.class).findViewById(R.id.iv_cancel).performClick();
		assertEquals(1010, payEvent().getInt("code"));
		EngineLog.clear();
		doPay(772, PayFrom.MARKET, "");
		shown(SelectPayDialog.class).onBackPressed();
		assertEquals(1010, payEvent().getInt("code"));
		EngineLog.clear();
		doPay(771, PayFrom.MARKET, "");
		shown(SelectPayDialog.class).findViewById(R.id.btn_SMS_buy).performClick();
		shown(CustomDialog.class).findViewById(R.id.btnCancel).performClick();
		assertEquals(1010, payEvent().getInt("code"));
		EngineLog.clear();
		// With fastcancel on, cancelling the SMS prompt returns to the pay choice instead of
		// reporting; 1010 comes only when that choice is closed.
		MingyouPay.onGamePayEvent("{\"fastcancel\":1}");
		doPay(771, PayFrom.MARKET, "");
		shown(SelectPayDialog.class).findViewById(R.id.btn_SMS_buy).performClick();
		shown(CustomDialog.class).findViewById(R.id.btnCancel).performClick();
		SelectPayDialog again = shown(SelectPayDialog.class);
		assertNull(EngineLog.last("nativeOnSDKPayEvent"));
		again.findViewById(R.id.iv_cancel).performClick();
		assertEquals(1010, payEvent().getInt("code"));
	}

	@Test
	public void badJsonReports1009() throws Exception {
		// goodsItem has no shopid, so parsing fails and the engine gets 1009.
		MingyouPay.doPay("{\"payFromType\":64,\"goodsItem\":{}}");
		assertEquals(1009, payEvent().getInt("code"));
	}

	@Test
	public void destroyGameTriesMobileBillingOnlyForMobileCardWith103() throws Exception {
		// destroyGame tries mobile billing only when 103 is in PLIST_TABLE and the card is 46000.
		// With 46001 nothing mentions GameInterface. With 46000 the class cannot be loaded, and
		// the ClassNotFoundException printed to stderr is captured here.
		PayManager.PLIST_TABLE.put("103", "移动游戏");
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			simCard("46001");
			MingyouPay.destroyGame();
			assertFalse(buf.toString().contains("GameInterface"));
			simCard("46000");
			MingyouPay.destroyGame();
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().contains("ClassNotFoundException: cn.cmgame.billing.api.GameInterface"));
	}

	@Test
	public void progressDialogThreadEndsOnDismiss() throws Exception {
		Dialog d = PayUtils.showProgress(activity);
		// The progress dialog's thread is an instance of a class nested in PayProgressDialog,
		// found by its enclosing class, and it must end within 3 s of dismiss.
		Thread t = Thread.getAllStackTraces().keySet().stream()
				.filter(x -> x.getClass().getEnclosingClass() == PayProgressDialog.class).findFirst().get();
		d.dismiss();
		t.join(3000);
		assertFalse(t.isAlive());
	}

	@Test
	public void payFromFlags() {
		// MARKET and 2 both count as market buys, and BANKRUPT_GAME_OVER is both a fast buy and
		// not-enough-ledou. FASTBUY_PLAYING and 1 are not not-enough-ledou, and FASTBUY_FIRST with
		// bit 1 added is not first-or-promotion.
		assertTrue(PayFrom.isMarketBuy(PayFrom.MARKET) && PayFrom.isMarketBuy(2));
		assertTrue(PayFrom.isFastBuy(PayFrom.BANKRUPT_GAME_OVER) && PayFrom.isNotEnoughLedou(PayFrom.BANKRUPT_GAME_OVER));
		assertFalse(PayFrom.isNotEnoughLedou(PayFrom.FASTBUY_PLAYING) || PayFrom.isNotEnoughLedou(1));
		assertTrue(PayFrom.isFirstOrPromotion(PayFrom.FASTBUY_PROMOTION));
		assertFalse(PayFrom.isFirstOrPromotion(PayFrom.FASTBUY_FIRST | 1));
	}

	@Test
	public void singleDialogChoice() {
		GoodsItem g = new GoodsItem(9, 100, "g");
		// With one pay way the single dialog is used. A second way switches to the choice unless
		// singlePayOn is set. A large id (9) forces the choice again, until lastPayOn with a last
		// successful type of 147 makes it single.
		g.addSubScriptWithPayWay(new SubScript(new PayWay(1), 0, 0));
		assertTrue(PayUtils.isUseSingleDialog(g));
		g.addSubScriptWithPayWay(new SubScript(new PayWay(147), 0, 0));
		assertFalse(PayUtils.isUseSingleDialog(g));
		FastBuyModel.singlePayOn = true;
		assertTrue(PayUtils.isUseSingleDialog(g));
		FastBuyModel.largeIDs = new int[] {9};
		assertFalse(PayUtils.isUseSingleDialog(g));
		FastBuyModel.lastPayOn = true;
		g.lastSucPaySign = 147;
		assertTrue(PayUtils.isUseSingleDialog(g));
	}

	@Test
	public void payEntersFallBackByCardType() {
		List<PayWay> sms = Arrays.asList(new PayWay(227)), other = Arrays.asList(new PayWay(269));
		// The three flags are the entries to show. With no SIM, the first is off and the other two
		// are on. With 46003, SMS type 227 and type 269 both show only the first, and type 1 shows
		// only the second.
		simCard("");
		assertArrayEquals(new boolean[] {false, true, true}, PayUtils.getPayEnters(activity, sms));
		simCard("46003");
		assertArrayEquals(new boolean[] {true, false, false}, PayUtils.getPayEnters(activity, sms));
		assertArrayEquals(new boolean[] {true, false, false}, PayUtils.getPayEnters(activity, other));
		assertArrayEquals(new boolean[] {false, true, false}, PayUtils.getPayEnters(activity, Arrays.asList(new PayWay(1))));
	}

	@Test
	public void cornerTextBySubIcon() {
		Button bt = new Button(activity);
		ImageView iv = new ImageView(activity);
		// Prices are in fen, so 1250 shows as 12.5元. Subicon 1 shows the corner image and subicon
		// 2 with 0 hides it. Subicon 3 with 20 takes 20% off, so 1000 shows 8元. Subicon 2 with 15
		// keeps the full 10元 but shows the image again.
		PayUtils.setPayCorner(activity, bt, iv, new SubScript(new PayWay(1), 1, 0), 1250);
		assertEquals("支付宝12.5元", bt.getText().toString());
		assertEquals(View.VISIBLE, iv.getVisibility());
		PayUtils.setPayCorner(activity, bt, iv, new SubScript(new PayWay(147), 2, 0), 1000);
		assertEquals(View.GONE, iv.getVisibility());
		PayUtils.setPayCorner(activity, bt, iv, new SubScript(new PayWay(147), 3, 20), 1000);
		assertEquals("微信8元", bt.getText().toString());
		PayUtils.setPayCorner(activity, bt, iv, new SubScript(new PayWay(1), 2, 15), 1000);
		assertEquals(View.VISIBLE, iv.getVisibility());
		assertEquals("支付宝10元", bt.getText().toString());
	}

	@Test
	public void buyLimitBits() {
		// With the flag false the count is bits 8–15 (0x05 gives 5), and bits 16 and up give the
		// limit time (0x1E gives 30). When those bits are zero the time is 60. With the flag true,
		// 0x00FF still gives 5.
		assertEquals(5, PayUtils.getCmnetBuyLimitedCount(0x0500, false));
		assertEquals(5, PayUtils.getCmnetBuyLimitedCount(0x00FF, true));
		assertEquals(0, PayUtils.getCmnetBuyLimitedCount(0x00FF, false));
		assertEquals(5, PayUtils.getCmnetBuyLimitedCount(0x1E0500, false));
		assertEquals(30, PayUtils.getBuyLimitTime(0x1E0500));
		assertEquals(60, PayUtils.getBuyLimitTime(0xFFFF));
	}

	@Test
	public void macAddressLosesOnlyItsPunctuation() {
		// Surrounding spaces and the colons go, while the hex digits keep their case.
		assertEquals("001a2b3c4d5e", PayUtils.getStringmacAddress(" 00:1a:2b:3c:4d:5e "));
	}

	@Test
	public void htmlPromptKeepsTwoDecimalsOnlyForPartYuan() {
		// Fen become yuan for the %d slot: 50 gives 0.50 with two decimals, and 600 gives a whole
		// 6.
		assertEquals("信息费0.50元", PayUtils.getHtmlPrompt(activity, new GoodsItem(1, 50, "乐豆"), "信息费%d元").toString());
		assertEquals("信息费6元", PayUtils.getHtmlPrompt(activity, new GoodsItem(1, 600, "乐豆"), "信息费%d元").toString());
	}

	@Test
	public void progressDialogShowsAPromptFromItsListThenDismissesItself() {
		Dialog d = PayUtils.showProgress(activity);
		String prompt = ((TextView) d.findViewById(R.id.tv_prompt)).getText().toString();
		// The prompt is one of two fixed lines, picked when the dialog shows.
		assertTrue(prompt, Arrays.asList("逛街神马的最开心了~", "主人刷卡的样子最帅了~超爱主人~么么~").contains(prompt));
		// After 5 s of looper time the dialog has dismissed itself without a call to dismiss().
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5000));
		assertFalse(d.isShowing());
	}
}
