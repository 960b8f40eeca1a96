/*
 * Drives Payment end to end under Robolectric. Each test sets the SIM operator and network state
 * through shadows, builds a Payment on a plain activity and calls pay with an order whose fee is
 * 600. It then reads the outcome as the "code message" string the listener writes into result.
 * StubServer answers the billing requests, and markPaid decides beforehand whether an order reads
 * back as paid. Payment.isLoadConfigSuccess is static and outlives each Payment, so setUp clears
 * it, and each test either sets it or loads the config through an earlier payment. until both runs
 * queued main-looper work and sleeps, so results from posted callbacks and from other threads get
 * time to arrive.
 */
package com.mk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.mk.pay.bean.PayOrder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** Carrier bill payment from Payment.pay to PaymentListener.onCompleted. */
@RunWith(RobolectricTestRunner.class)
public class CarrierPaymentTest {
	private Activity activity;
	/**
	 * Written only by the listener built in pay. Tests set it back to null before a payment whose
	 * ending they check, because until(result != null) would otherwise return at once on an
	 * earlier payment's value.
	 */
	private String result;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Static and shared by every Payment, so without this reset a config loaded in one test
		// would change the flow of the next.
		Payment.isLoadConfigSuccess = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void mobileCardPaysThroughReadBaseAndStaysUnpaid() throws Exception {
		// The operator code the mobile-card tests use, in dialog mode, with an order the test
		// never marks paid. The billing check therefore ends with code 202 rather than the 200 a
		// marked order gets.
		Payment payment = pay("46000", true, "CM1001");
		until(() -> payment.payDialog.isShowing());
		assertTrue(Payment.isLoadConfigSuccess);
		assertEquals("\u786e\u8ba4\u652f\u4ed8", payment.confirmButton.getText().toString());
		// The PayOrder fee of 600 is shown as 600 / 100 = 6.00, so the fee is held in hundredths.
		assertTrue(payment.contentView.getText().toString().contains("6.00"));
		assertTrue(payment.noticeView.getText().toString().contains("\u79fb\u52a8"));
		// The result dialog comes first, and the test presses its positive button before it waits
		// for result, because the listener is reached through that dialog.
		payment.confirmButton.performClick();
		until(() -> payment.resultDialog != null && payment.resultDialog.isShowing());
		payment.resultDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> result != null);
		assertEquals("202 \u652f\u4ed8\u5931\u8d25", result);
		assertFalse(payment.isProcessing);
	}

	@Test
	public void telecomCardPaysAnOrderTheTestMarkedPaid() throws Exception {
		// Marked before pay so the server reports this order as paid, which turns the ending into
		// 200.
		StubServer.markPaid("CT2002");
		Payment payment = pay("46003", true, "CT2002");
		until(() -> payment.payDialog.isShowing());
		assertTrue(payment.noticeView.getText().toString().contains("\u7535\u4fe1"));
		payment.confirmButton.performClick();
		until(() -> payment.resultDialog != null && payment.resultDialog.isShowing());
		payment.resultDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> result != null);
		assertEquals("200 \u652f\u4ed8\u6210\u529f", result);
	}

	/** openDialogFlag "false": no confirm dialog, a loading dialog, billing once the network is there, a toast. */
	@Test
	public void unicomCardInLoadingModePaysWithoutDialog() throws Exception {
		Payment payment = pay("46001", false, "CU3003");
		until(() -> payment.loadingDialog != null && payment.loadingDialog.isShowing());
		// Moves the looper clock one second ahead so delayed work posted in loading mode runs. The
		// idle calls inside until only run tasks that are already due and never advance time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		until(() -> result != null);
		assertEquals("202 \u652f\u4ed8\u5931\u8d25", result);
		assertEquals("\u652f\u4ed8\u5931\u8d25", ShadowToast.getTextOfLatestToast());
		assertFalse(payment.payDialog.isShowing());
		assertTrue(payment.noticeView.getText().toString().isEmpty());
	}

	/** Before the channel config is loaded: mobile reports no network (502), other cards a flow error (201). */
	@Test
	public void noNetworkBeforeConfigEndsPerCardType() throws Exception {
		// Both Wi-Fi and mobile are disconnected for every case in the loop below.
		net(false, false);
		String[][] cases = {{"46000", "502 \u65e0\u7f51\u7edc"}, {"46003", "201 \u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38"},
				{"46001", "201 \u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38"}, {"", "201 \u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38"}};
		for (String[] c : cases) {
			// Cleared per case so ended waits for this payment's own result and not the previous
			// case's.
			result = null;
			// Each case gets its own order number built from the SIM code, and the empty code is
			// the unknown-SIM case.
			assertEquals(c[1], ended(pay(c[0], true, "N" + c[0])));
		}
		assertFalse(Payment.isLoadConfigSuccess);
	}

	/** After a card loaded the channel config an unknown SIM still ends with 201, as before the config loads. */
	@Test
	public void unknownSimAfterConfigLoadedEndsWithFlowError() throws Exception {
		// This telecom payment only serves to load the channel config. Cancelling it ends the
		// flow, but the static flag stays set for the next Payment.
		Payment telecom = pay("46003", true, "CT6006");
		until(() -> telecom.payDialog.isShowing());
		telecom.cancelButton.performClick();
		until(() -> result != null);
		assertTrue(Payment.isLoadConfigSuccess);
		result = null;
		assertEquals("201 \u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38", ended(pay("", true, "X6006")));
	}

	/** Wi-Fi up but the billing server down: the config request fails and a mobile card ends with 201. */
	@Test
	public void mobileCardWithBillingServerDownEndsWithFlowError() throws Exception {
		net(true, false);
		// Stopped after the network is reported up, so it is the config request that fails and not
		// the network check.
		StubServer.stop();
		try {
			assertEquals("201 \u652f\u4ed8\u6d41\u7a0b\u5f02\u5e38", ended(pay("46000", true, "CM7007")));
		} finally {
			// Restarted in finally so a failed assertion cannot leave the later tests without a
			// server.
			StubServer.start();
		}
		assertFalse(Payment.isLoadConfigSuccess);
	}

	/** Config loaded, no network: the switch dialog, the switch, its timeout and retry, the receiver, then 10004 restores the network. */
	@Test
	public void noNetworkAsksToSwitchAndRestoresOnEnd() throws Exception {
		// Set directly so the flow goes straight to the network check without requesting the
		// config.
		Payment.isLoadConfigSuccess = true;
		net(false, false);
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Wi-Fi on and mobile data off is the state the switch reverses. Confirming turns Wi-Fi
		// off and data on, and the end of the payment restores both.
		wifi.setWifiEnabled(true);
		shadowOf(phone).setDataEnabled(false);
		Payment payment = pay("46001", true, "CU4004");
		until(() -> payment.payDialog.isShowing());
		assertEquals("\u5141\u8bb8", payment.confirmButton.getText().toString());
		assertEquals(View.VISIBLE, payment.changeNetView.getVisibility());
		assertFalse(payment.cancelButton.isEnabled());
		payment.confirmButton.performClick();
		assertFalse(wifi.isWifiEnabled());
		assertTrue(phone.isDataEnabled());
		assertEquals("\u6b63\u5728\u7b49\u5f85\u7f51\u7edc\u5207\u6362 ", payment.confirmButton.getText().toString());
		// 31 seconds on the looper clock lets the switch wait run out, so the button changes to
		// its retry label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		until(() -> "\u91cd\u8bd5".equals(payment.confirmButton.getText().toString()));
		payment.confirmButton.performClick();
		until(() -> "\u5141\u8bb8".equals(payment.confirmButton.getText().toString()));
		// The second confirm starts a new switch, so a wait is in progress when the connectivity
		// broadcast arrives below.
		payment.confirmButton.performClick();

		// Only mobile is connected now. The broadcast reaches Payment's receiver, which puts back
		// the confirm label and hides the switch view.
		net(false, true);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until(() -> "\u786e\u8ba4\u652f\u4ed8".equals(payment.confirmButton.getText().toString()));
		assertEquals(View.GONE, payment.changeNetView.getVisibility());
		payment.cancelButton.performClick();
		until(() -> result != null);
		assertEquals("203 \u53d6\u6d88\u652f\u4ed8", result);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(phone.isDataEnabled());
	}

	/**
	 * Sets the SIM operator on the shadow TelephonyManager before the Payment is built. It then
	 * pays an order of 600 through a listener that joins code and message with a space into
	 * result. The Payment is returned so tests can reach its dialogs and views, and the dialog
	 * flag picks between the confirm dialog and loading mode.
	 */
	private Payment pay(String sim, boolean dialog, String orderNo) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(sim);
		Payment payment = new Payment(activity, dialog);
		payment.pay(new PayOrder(orderNo, 600, "\u91d1\u5e01", "600\u91d1\u5e01"), (code, msg) -> result = code + " " + msg);
		return payment;
	}

	/** Waits for the result dialog, presses its button and returns what onCompleted got. */
	private String ended(Payment payment) throws InterruptedException {
		until(() -> payment.resultDialog != null && payment.resultDialog.isShowing());
		payment.resultDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> result != null);
		return result;
	}

	/**
	 * Gives both Wi-Fi and mobile a NetworkInfo, CONNECTED when its flag is true and DISCONNECTED
	 * otherwise. For example, net(false, true) leaves only mobile up.
	 */
	private void net(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			boolean on = type == ConnectivityManager.TYPE_WIFI ? wifi : mobile;
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on));
		}
	}

	/**
	 * Polls at most 300 times, each time running due main-looper tasks and then sleeping 10 ms,
	 * which is about three seconds plus the work done. The final assertTrue fails the test if the
	 * condition never held.
	 */
	private static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
