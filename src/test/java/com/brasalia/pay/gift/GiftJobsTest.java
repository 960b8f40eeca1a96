/*
 * Drives the gift and WanRenChang pay flows end to end under Robolectric, then pins each dialog's
 * own rules by building it directly from hand-made content. The end-to-end tests enter through
 * payInit and the engine-facing MingyouPay calls. They read outcomes from three recorders:
 * GiftService.REQUESTS for gift actions, PayService.ORDERS for placed orders and EngineLog for
 * calls back into the engine. Those recorders and WanRenChangRequestManager's fields are static
 * and outlive a test, so setUp resets them before each one.
 */
package com.brasalia.pay.gift;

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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasalia.pay.PayParams;
import com.brasalia.pay.R;
import com.brasalia.pay.jni.MingyouPay;
import com.brasalia.pay.model.GoodsItem;
import com.brasalia.pay.model.PayWay;
import com.brasalia.pay.model.SubScript;
import com.brasalia.pay.ui.CustomDialog;
import com.brasalia.pay.ui.SelectPayDialog;
import com.brasalia.pay.ui.WanRenChangPayDialog;
import com.valvatix.game.BaseActivity;

import org.cocos2dx.util.GameUtilJni;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.engine.EngineLog;
import stub.server.GiftService;
import stub.server.PayService;
import stub.server.StubServer;

/** Gift popup and WanRenChang pay, then the gift and WanRenChang dialogs' rules. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {
	/**
	 * Host for the dialogs the isolated tests build; setUp makes a fresh one for every test.
	 */
	private BaseActivity activity;
	/**
	 * Indexes reported by the pay-click listener of every dialog made through showGift, in click
	 * order; JUnit builds a new test instance per test, so it starts empty each time.
	 */
	private final List<Integer> clicked = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// These are static, so orders, requests, log lines and goods from an earlier test would
		// otherwise leak in; with main_signtype at -1 the WanRenChang confirm button stays hidden,
		// while 1 shows it, as the tests assert.
		GiftService.REQUESTS.clear();
		EngineLog.clear();
		WanRenChangRequestManager.main_signtype = -1;
		WanRenChangRequestManager.goodsItemList.clear();
	}

	/**
	 * Checks done before each pass, so a condition that already holds returns without idling;
	 * otherwise it runs due main-looper work and sleeps 20 ms per pass, and fails after ten
	 * seconds, because posted main-thread work only runs when the test idles the looper.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
		// Both conditions are needed: an earlier dialog of another type, or a dismissed one of
		// this type, stays the latest until the new one shows, and the isInstance check is what
		// makes the unchecked cast hold.
		waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return (T) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		// The view must be a TextView in d, which also covers buttons such as btnConfir.
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The engine's pay SDK start and pay init. */
	private void payInit() throws InterruptedException {
		GameUtilJni.InitPaymentSDK();
		// Advances looper time 10 ms so work posted by the SDK start, including short delays, runs
		// before pay init.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		MingyouPay.initMingyouPay("{\"brand\":1,\"cid\":3,\"playid\":0,\"gameid\":1001,\"gamever\":\"1.0\",\"scid\":\"7\","
				+ "\"token\":\"tk8\",\"uid\":8}");
		// The pay tests rely on all five WanRenChang goods being loaded, for example rBtn_50
		// ordering shop 100103, so init is not done until the list holds five.
		waitFor(() -> WanRenChangRequestManager.goodsItemList.size() == 5);
	}

	private static void alertGift(int posId, int parentPosId, int giftId, int shopId) {
		// parentPosId and posId end up in an order's ext as pos_id and pos_id_sub, as the first
		// test checks with 7 and 1.
		MingyouPay.external("{\"method\":\"alertGift\",\"data\":{\"posId\":" + posId + ",\"parentPosId\":" + parentPosId
				+ ",\"giftId\":" + giftId + ",\"shopId\":" + shopId + "}}");
	}

	private static GiftContentParams gcp(int goodType, int buttons, boolean multi) {
		// goodType is both the gift id and the gift number setDialogType maps to a type, so 1000
		// gives type 1 and 4000 type 4; text and tips carry the number so assertions can tell
		// dialogs apart, and each button reads 按钮 plus its index.
		GiftContentParams gcp = new GiftContentParams();
		gcp.setRequest(new GiftContentParams.Request());
		gcp.getRequest().setGiftId(goodType);
		GiftDialogContent c = gcp.getResponse().getContent();
		c.setDialogType(goodType, 0, "");
		c.setText("礼包" + goodType);
		c.setTips("提示" + goodType);
		c.setMultiPayButton(multi);
		for (int i = 0; i < buttons; i++) {
			GiftDialogContent.Btn b = new GiftDialogContent.Btn();
			b.setText("按钮" + i);
			c.getBtns().add(b);
		}
		return gcp;
	}

	private GiftDialog showGift(GiftContentParams gcp) {
		GiftDialog gd = new GiftDialog(activity, gcp);
		gd.show();
		// The listener is attached after show, so it only sees clicks made after this returns;
		// every click appends its button index to clicked.
		gd.setOnPayClickListener((g, index) -> clicked.add(index));
		return gd;
	}

	private GiftDialog showLimited(int gift) {
		GiftContentParams gcp = gcp(gift, 1, false);
		// A limit of 3 makes the countdown read 3 and end after three seconds, which the timeout
		// test crosses by idling four.
		gcp.getResponse().getContent().setSecondLimit(3);
		return showGift(gcp);
	}

	private static GoodsItem goods(int shopid, int... ratios) {
		// ratios alternate pay way number and ratio, so goods(601, 1, 80, 147, 85) gives pay way 1
		// at 80 and pay way 147 at 85; the count must be even, since each pass reads i + 1, and no
		// ratios gives goods with no pay way.
		GoodsItem g = new GoodsItem(shopid, 1000, "商品" + shopid);
		for (int i = 0; i < ratios.length; i += 2) {
			g.addSubScriptWithPayWay(new SubScript(new PayWay(ratios[i]), -1, ratios[i + 1]));
		}
		return g;
	}

	@Test
	public void alertGiftShowsGiftDialogAndPayButtonBuysGiftThenTheNextGiftItsOwnGoods() throws Exception {
		payInit();
		alertGift(1, 7, 1001, 10013);
		GiftDialog gd = shown(GiftDialog.class);
		// The dialog is built from the content GiftService returns for gift 1001: a title, three
		// prop items and two pay buttons in the multi-button row.
		assertEquals("超值礼包1001", text(gd, R.id.tvDoubleLineText));
		ViewGroup items = (ViewGroup) gd.findViewById(R.id.layPropItems);
		assertEquals(3, items.getChildCount());
		assertEquals("乐豆×4万", ((TextView) items.getChildAt(0).findViewById(R.id.tvGiftItemText)).getText().toString());
		ImageView icon = (ImageView) items.getChildAt(1).findViewById(R.id.imgGiftItem);
		// Item icons load asynchronously, so the test waits for the drawable rather than checking
		// at once.
		waitFor(() -> icon.getDrawable() != null);
		ViewGroup btns = (ViewGroup) gd.findViewById(R.id.layMultiBtn);
		assertEquals(2, btns.getChildCount());
		btns.getChildAt(1).findViewById(R.id.btnPay).performClick();
		// 10013 has one pay way: the order goes straight out, stays unpaid, and the engine hears it
		waitFor(() -> EngineLog.last("nativeOnSDKPayEvent") != null);
		assertTrue(EngineLog.last("nativeOnSDKPayEvent"), EngineLog.last("nativeOnSDKPayEvent").contains("\"code\":3"));
		// Traced from alertGift(1, 7, 1001, 10013): shopid 10013, pos_id 7 from parentPosId and
		// pos_id_sub 1 from posId.
		Map<String, String> order = PayService.ORDERS.get(PayService.lastOrderNo);
		assertEquals("642", order.get("payfrom"));
		assertEquals("10013", order.get("shopid"));
		assertTrue(order.get("ext"), order.get("ext").contains("<pos_id>7</pos_id><pos_id_sub>1</pos_id_sub><gift_id>1001</gift_id>"));
		// The test waits for action 1024 and then expects action 4 to be recorded already.
		waitFor(() -> GiftService.REQUESTS.contains("action 1001:1024"));
		assertTrue(GiftService.REQUESTS.contains("action 1001:4"));
		// the next gift, for 10011 (three pay ways), orders its own goods; SMS cancelled at the confirm
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
		alertGift(3, 7, 1002, 10011);
		// This gift uses the single confirm button; its goods have three pay ways, so a pay choice
		// dialog titled with the goods opens.
		shown(GiftDialog.class).findViewById(R.id.btnConfir).performClick();
		SelectPayDialog d = shown(SelectPayDialog.class);
		assertEquals("60万乐豆", text(d, R.id.tvTitle));
		d.findViewById(R.id.btn_SMS_buy).performClick();
		CustomDialog prompt = shown(CustomDialog.class);
		// The order is placed while the confirm prompt is up, so its number is waited for; it
		// embeds shop id 10011.
		waitFor(() -> PayService.lastOrderNo.contains("-10011-227-"));
		assertEquals("600", PayService.ORDERS.get(PayService.lastOrderNo).get("amount"));
		// Cancelling the prompt reports code 1010 to the engine and then gift action 2048.
		prompt.findViewById(R.id.btnCancel).performClick();
		assertTrue(EngineLog.last("nativeOnSDKPayEvent").contains("\"code\":1010"));
		waitFor(() -> GiftService.REQUESTS.contains("action 1002:2048"));
	}

	@Test
	public void wanRenChangDoPayListsGoodsChoosesAndPaysOrCancels() throws Exception {
		payInit();
		MingyouPay.doPay("{\"payFromType\":962}");
		WanRenChangPayDialog d = shown(WanRenChangPayDialog.class);
		// Nothing is preselected by the call, so the first radio is checked, and with
		// main_signtype at -1 from setUp there is no confirm button.
		assertEquals(R.id.rBtn_10, ((RadioGroup) d.findViewById(R.id.wanrenchang_RadioGroup)).getCheckedRadioButtonId());
		assertEquals(View.GONE, d.findViewById(R.id.wanrenchang_btn_pay_confirm).getVisibility());
		// rBtn_50 picks the goods ordered as shop 100103 from the five that payInit loaded.
		d.findViewById(R.id.rBtn_50).performClick();
		d.findViewById(R.id.wanrenchang_btn_aliPay).performClick();
		// the goods has two pay ways: the unpaid order ends in a toast, not a report
		waitFor(() -> "购买未成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> order = PayService.ORDERS.get(PayService.lastOrderNo);
		assertEquals("962", order.get("payfrom"));
		assertEquals("100103", order.get("shopid"));
		assertEquals("1", order.get("signtype"));
		// The log is cleared so the 1010 check below sees only the second dialog's close.
		EngineLog.clear();
		MingyouPay.doPay("{\"payFromType\":962}");
		shown(WanRenChangPayDialog.class).findViewById(R.id.ivWanrenchangClose).performClick();
		assertTrue(EngineLog.last("nativeOnSDKPayEvent").contains("\"code\":1010"));
	}

	@Test
	public void dialogTypeFollowsGiftNumberRangeAndAdFlag() {
		// Each row is gift number, ad flag and expected type: 999 is below every range and gives
		// 0, 6000 gives 0 with flag 0 but 8 with flag 1, 6999 with flag 2 gives 9, and 8000 gives
		// 0 again.
		int[][] cases = {{999, 0, 0}, {1000, 0, 1}, {2999, 0, 2}, {3999, 0, 3}, {4000, 0, 4}, {5999, 0, 5},
				{6000, 0, 0}, {6000, 1, 8}, {6999, 2, 9}, {7000, 0, 7}, {8000, 0, 0}};
		// A single content object serves every row, so state set by one row carries into the next.
		GiftDialogContent c = new GiftDialogContent();
		for (int[] k : cases) {
			c.setDialogType(k[0], k[1], "");
			assertEquals("type of " + k[0] + "/" + k[1], k[2], c.getDialogType());
		}
		// A non-empty image URL yields TYPE_AD for a number between 2999 (type 2) and 3999 (type
		// 3), and the big-ad flag set by the earlier row with ad flag 1 is not cleared by any
		// later call.
		c.setDialogType(3500, 0, "http://gift.example/files/gift/adv.png");
		assertEquals(GiftDialogContent.TYPE_AD, c.getDialogType());
		assertTrue("the big-ad flag set by ad 1 stays", c.isBigAdDialog());
	}

	@Test
	public void alertGiftDropsNonPositiveIdsAndShowsNoWithdrawnGift() throws Exception {
		// posId 0 is dropped before any request; gift 1091 is requested but nothing is shown.
		alertGift(0, 7, 1002, 31);
		alertGift(1, 7, 1091, 31);
		// This log line marks the content reply as handled, and the extra idle lets any show
		// posted after it run before the no-dialog assertion.
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("gcp.getResponse()getContent=")));
		shadowOf(Looper.getMainLooper()).idle();
		// Only one request is recorded, so the call with posId 0 made none.
		assertEquals("[content 1091]", GiftService.REQUESTS.toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void limitTimeGiftTimesOutAfterItsCountdownUnlessClosedFirst() throws Exception {
		// gd is created last, so it is the latest dialog; the other two are ended before their
		// countdowns run out.
		GiftDialog backed = showLimited(4001), closed = showLimited(4002), gd = showLimited(4000);
		backed.onBackPressed();
		closed.findViewById(R.id.ivClose).performClick();
		assertEquals("倒数", text(gd, R.id.tvLimitTips2));
		assertEquals("3", text(gd, R.id.tvLimitValue));
		// Four seconds of looper time passes gd's three-second countdown, which dismisses it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(gd.isShowing());
		waitFor(() -> GiftService.REQUESTS.contains("action 4000:8"));
		// A timeout reports no pay click.
		assertTrue(clicked.isEmpty());
		// The back press must record action 2 and the close icon action 1, and neither dialog may
		// later record the timeout's 8, so ending a dialog stops its countdown.
		waitFor(() -> GiftService.REQUESTS.contains("action 4001:2") && GiftService.REQUESTS.contains("action 4002:1"));
		assertFalse(GiftService.REQUESTS.toString(), GiftService.REQUESTS.contains("action 4001:8") || GiftService.REQUESTS.contains("action 4002:8"));
	}

	@Test
	public void multiPayButtonsListEveryButtonSingleShowsTheFirst() throws Exception {
		// Gift number 3000 with three buttons in multi mode: every button is listed and the
		// single-button row is hidden.
		GiftDialog multi = showGift(gcp(3000, 3, true));
		ViewGroup btns = (ViewGroup) multi.findViewById(R.id.layMultiBtn);
		assertEquals(3, btns.getChildCount());
		assertEquals(View.GONE, multi.findViewById(R.id.laySingleBtn).getVisibility());
		// Clicking the third button reports index 2 and dismisses the dialog.
		btns.getChildAt(2).findViewById(R.id.btnPay).performClick();
		assertFalse(multi.isShowing());
		GiftDialog single = showGift(gcp(1000, 3, false));
		assertEquals(View.VISIBLE, single.findViewById(R.id.laySingleBtn).getVisibility());
		// Single mode shows only the first button's text, along with the tips.
		assertEquals("按钮0", text(single, R.id.btnConfir));
		assertEquals("提示1000", text(single, R.id.tvTips));
		single.findViewById(R.id.btnConfir).performClick();
		// Indexes from both dialogs, in click order.
		assertEquals("[2, 0]", clicked.toString());
		// Each pay click also records action 4 for its own gift.
		waitFor(() -> GiftService.REQUESTS.contains("action 1000:4") && GiftService.REQUESTS.contains("action 3000:4"));
	}

	@Test
	public void propTextAndIconDownloadRules() throws Exception {
		GiftDialogContent.Prop p = new GiftDialogContent.Prop();
		p.setText("乐豆");
		// With no quantity the bare text is shown; 30000 is written as 3万, while 15000 is written
		// out in full.
		assertEquals("乐豆", p.getTextFull());
		p.setQuantity(30000);
		assertEquals("乐豆×3万", p.getTextFull());
		p.setQuantity(15000);
		assertEquals("乐豆×15000", p.getTextFull());
		// An empty URL needs no download, and a new URL needs one until its file exists; changing
		// only the v query from 1 to 2 counts as a new unique id.
		p.setIconUrl("", activity);
		assertFalse(p.needDownload());
		String url = "http://gift.example/files/gift/adv.png?v";
		p.setIconUrl(url + "1", activity);
		assertTrue("no file yet", p.needDownload());
		ImageView iv = new ImageView(activity);
		// Downloading the icon into iv is what makes the same URL need no download afterwards.
		new ImageAsyncTaskDownload(activity, p, iv).execute();
		waitFor(() -> iv.getDrawable() != null);
		p.setIconUrl(url + "1", activity);
		assertFalse("same unique id", p.needDownload());
		p.setIconUrl(url + "2", activity);
		assertTrue("new unique id", p.needDownload());
	}

	@Test
	public void wanRenChangDefaultIndexAndChoicePastListEnd() {
		List<GoodsItem> list = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Three goods, shops 501 to 503, each with the single pay way 1 at ratio 80.
			list.add(goods(501 + i, 1, 80));
		}
		PayParams pp = new PayParams();
		// The default is a new goods object, not the list's own, yet the third radio is checked,
		// so the default is matched by shop id; the radios follow list order rBtn_10, rBtn_20,
		// rBtn_50, and the choice is written into pp.
		WanRenChangPayDialog d = new WanRenChangPayDialog(activity, pp, list, goods(503));
		d.show();
		RadioGroup rg = (RadioGroup) d.findViewById(R.id.wanrenchang_RadioGroup);
		assertEquals(R.id.rBtn_50, rg.getCheckedRadioButtonId());
		assertEquals(503, pp.getShopid());
		rg.check(R.id.rBtn_20);
		assertEquals(502, pp.getShopid());
		// rBtn_300 points past the three goods, so nothing is chosen and pp keeps 502.
		rg.check(R.id.rBtn_300);
		assertEquals("a choice past the list keeps the last pick", 502, pp.getShopid());
		// This dialog uses the same pp; a default shop not in the list checks the first radio and
		// overwrites pp with 501.
		WanRenChangPayDialog other = new WanRenChangPayDialog(activity, pp, list, goods(999));
		other.show();
		assertEquals(R.id.rBtn_10, ((RadioGroup) other.findViewById(R.id.wanrenchang_RadioGroup)).getCheckedRadioButtonId());
		assertEquals(501, pp.getShopid());
	}

	@Test
	public void wanRenChangDiscountTextsAndMainSignType() {
		List<GoodsItem> list = new ArrayList<>();
		// The assertions tie pay way 1 to the aliPay text and pay way 147 to the wxPay text, with
		// ratio 80 shown as 8折 and 85 as 8.5折.
		list.add(goods(601, 1, 80, 147, 85));
		list.add(goods(602, 147, 90));
		WanRenChangPayDialog d = new WanRenChangPayDialog(activity, new PayParams(), list, null);
		d.show();
		assertEquals("8折", text(d, R.id.wanrenchang_text_aliPay));
		assertEquals("8.5折", text(d, R.id.wanrenchang_text_wxPay));
		assertEquals(View.GONE, d.findViewById(R.id.wanrenchang_btn_pay_confirm).getVisibility());
		((RadioGroup) d.findViewById(R.id.wanrenchang_RadioGroup)).check(R.id.rBtn_20);
		// Shop 602 has no pay way 1, so the aliPay button is hidden, the wxPay text becomes 9折 and
		// its button moves to left margin 0.
		assertEquals(View.GONE, d.findViewById(R.id.wanrenchang_btn_aliPay).getVisibility());
		assertEquals("9折", text(d, R.id.wanrenchang_text_wxPay));
		View wx = d.findViewById(R.id.wanrenchang_btn_wxPay);
		assertEquals(0, ((RelativeLayout.LayoutParams) wx.getLayoutParams()).leftMargin);
		// The first dialog was built with -1; a dialog built after setting 1 shows only the
		// confirm button and hides both pay buttons, and setUp restores -1 for the next test.
		WanRenChangRequestManager.main_signtype = 1;
		WanRenChangPayDialog main = new WanRenChangPayDialog(activity, new PayParams(), list, null);
		main.show();
		assertEquals(View.VISIBLE, main.findViewById(R.id.wanrenchang_btn_pay_confirm).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.wanrenchang_btn_aliPay).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.wanrenchang_btn_wxPay).getVisibility());
	}
}
