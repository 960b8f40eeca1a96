/*
 * Runs the game SDK's login, pay, exit, splash and validity checks against StubServer's SdkService
 * under Robolectric. Login flows go from the SDK's login call to AuthProxyActivity, which opens
 * H5Activity pages for result. The test plays each page by fetching its form URL over HTTP and
 * handing callback URLs to the page's WebViewClient. It then passes the finished page's result
 * back to the proxy with back(), as Android would. Every callback outcome lands in results as one
 * string, which result() takes in order, and proxy is the shared handle forResult and back use.
 */
package com.evmeto.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brasalia.game.ddz.DDZ;
import com.brasalia.pay.jni.MingyouPay;
import com.evmeto.gamesdk.h5.ui.H5Activity;
import com.evmeto.gamesdk.h5.ui.H5Login;
import com.evmeto.gamesdk.util.PosConfig;
import com.evmeto.gamesdk.util.PrefsUtil;
import com.evmeto.gamesdk.util.SdkLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.app.AuthAppActivity;
import stub.engine.EngineLog;
import stub.server.SdkService;
import stub.server.StubServer;

/** The game SDK: login (the SDK's part) and its branches, exit game, pay, splash, checks. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
	/**
	 * Redirect target added to every form; navigate never fetches it but gives it to the page's
	 * WebViewClient, which reports the outcome.
	 */
	private static final String CALLBACK = "http://sdk.example/h5/callback";
	/**
	 * Each outcome as "name ok params" or "name code msg", in arrival order.
	 */
	private final List<String> results = new ArrayList<>();
	private Activity game;
	/**
	 * Set by h5Login or a test after run finds AuthProxyActivity; forResult and back need it, so
	 * it must be set before either is called.
	 */
	private AuthProxyActivity proxy;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Default rules require neither mobile binding nor identity and give the float view no
		// text; tests call rules again to set the first, second or third argument respectively.
		SdkService.rules(false, false, "");
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Outcomes not tied to a single call, such as an account switch, arrive through this
		// callback with the prefix sdk.
		DouyuGameSdk.getInstance().setSdkCallback(recorder("sdk"));
	}

	private DouyuCallback recorder(String name) {
		return new DouyuCallback() {
			public void onSuccess(DouyuSdkParams params) {
				results.add(name + " ok " + params);
			}

			public void onError(String code, String msg) {
				results.add(name + " " + code + " " + msg);
			}
		};
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Same polling as elsewhere: check, then idle the main looper and sleep 20 ms, failing
		// after ten seconds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String result() throws InterruptedException {
		waitFor(() -> !results.isEmpty());
		// Removes the oldest outcome, so results are checked strictly in the order they arrived.
		return results.remove(0);
	}

	/** The next activity started (not for result) with that class, run. */
	private <T extends Activity> T run(Class<T> cls) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// getNextStartedActivity removes each intent it returns, so non-matching starts are
			// discarded while waiting; the assignment inside the condition keeps the match for the
			// build below.
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName()) && (found[0] = i) != null;
		});
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/** The proxy's next activity for result with that request code (plain starts are also listed, with -1). */
	private IntentForResult forResult(int requestCode) throws InterruptedException {
		IntentForResult[] r = new IntentForResult[1];
		// Entries with other request codes, including plain starts listed with -1, are consumed
		// and skipped.
		waitFor(() -> (r[0] = shadowOf(proxy).getNextStartedActivityForResult()) != null && r[0].requestCode == requestCode);
		return r[0];
	}

	private H5Activity h5(int requestCode) throws InterruptedException {
		return Robolectric.buildActivity(H5Activity.class, forResult(requestCode).intent).setup().get();
	}

	private static WebView web(Activity h5) {
		// The page's WebView must be the first child of its content view.
		return (WebView) ((ViewGroup) h5.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page's part: the shown page goes to url (a form or link); a redirect is followed by the web view. */
	private static String navigate(Activity h5, String url) throws Exception {
		WebView web = web(h5);
		// Callback URLs are not fetched: the page's client must claim them by returning true, and
		// that ends the page with its result.
		if (url.startsWith(CALLBACK)) {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
			return "";
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects stay off so a 302 to CALLBACK reaches the branch above instead of being
		// fetched; any other status reads the body, where HttpURLConnection throws for error
		// codes.
		c.setInstanceFollowRedirects(false);
		if (c.getResponseCode() == 302) {
			return navigate(h5, c.getHeaderField("Location"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(StubServer.readAll(in), StandardCharsets.UTF_8);
		}
	}

	private static String form(String path, String fields) throws Exception {
		// Only redirect_uri is encoded here; fields must arrive already URL-encoded.
		return "http://sdk.example" + path + "?" + fields + "&redirect_uri=" + URLEncoder.encode(CALLBACK, "UTF-8");
	}

	/** The activity's result handed back to the proxy, as Android does when it finishes. */
	private void back(Activity done, int requestCode) {
		assertTrue(done.isFinishing());
		// Delivers done's result code and intent to the proxy under the request code the caller
		// names; the page must have finished itself first.
		shadowOf(proxy).callOnActivityResult(requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Login to the H5 page as user, up to the login info request. */
	private void h5Login(boolean switchAccount, String user) throws Exception {
		// On a switch the float-view click already started the proxy, so there is no login call
		// and no clearing; otherwise stale starts are cleared so run finds the new proxy.
		if (!switchAccount) {
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			DouyuGameSdk.getInstance().login(game, recorder("login"));
		}
		proxy = run(AuthProxyActivity.class);
		assertEquals(switchAccount, proxy.switchAccount);
		// The tests open the login page with request code 400, mobile binding with 302, identity
		// with 301 and the app with 5001.
		H5Activity page = h5(400);
		assertTrue(shadowOf(web(page)).getLastLoadedUrl().startsWith("http://sdk.example/h5/login?"));
		// The submitted form redirects to CALLBACK, which ends the page with the login outcome.
		navigate(page, form("/h5/login/submit", "user=" + user));
		back(page, 400);
	}

	private View floatView() {
		ViewGroup content = game.findViewById(android.R.id.content);
		// The float view is taken as the last child added to the game's content view, or null when
		// none was added.
		return content.getChildCount() > 0 ? content.getChildAt(content.getChildCount() - 1) : null;
	}

	@Test
	public void loginThroughH5PageGivesSidAndKeepsTokenForPay() throws Exception {
		h5Login(false, "alice");
		String r = result();
		// The sid is s followed by 16 lowercase hex digits.
		assertTrue(r, r.matches("login ok \\{sid=s[0-9a-f]{16}\\}"));
		assertTrue(proxy.isFinishing());
		assertFalse(PrefsUtil.getString(game, "access_token").isEmpty());
		assertNull("float view off in the service's config", floatView());
	}

	@Test
	public void switchAccountFromFloatViewReportsMinus107WithSid() throws Exception {
		// A non-empty third rule argument turns on a float view with that text.
		SdkService.rules(false, false, "切换账号");
		h5Login(false, "alice");
		String first = result();
		TextView fv = (TextView) floatView();
		assertEquals("切换账号", fv.getText().toString());
		// Cleared so that h5Login's run finds the proxy the click starts, not one left over.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		fv.performClick();
		h5Login(true, "bob");
		String r = result();
		// An account switch is reported through the sdk callback as -107 with the new sid, not
		// through the login recorder.
		assertTrue(r, r.matches("sdk -107 s[0-9a-f]{16}"));
		// "sdk -107 " is nine characters, so substring(9) is the new sid, which must not appear in
		// the first login's result.
		assertFalse("another account, another sid", first.contains(r.substring(9)));
		assertTrue(results.isEmpty());
	}

	@Test
	public void cancelledOrCodelessH5LoginFails() throws Exception {
		DouyuGameSdk.getInstance().login(game, recorder("login"));
		proxy = run(AuthProxyActivity.class);
		H5Activity page = h5(400);
		// Leaving the page with back reports -100 and finishes the proxy.
		page.onBackPressed();
		back(page, 400);
		assertEquals("login -100 授权登录取消", result());
		assertTrue(proxy.isFinishing());

		// An empty user gets no login code from the page and fails with -103.
		h5Login(false, "");
		assertEquals("login -103 授权登录失败", result());
	}

	@Test
	public void useAppWhenInstalledAuthorisesThroughTheApp() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = "air.tv.douyu.android";
		app.versionCode = 10249000;
		// The package, with its auth activity answering the package's OAUTH action, must be
		// present for the SDK to authorise through the app.
		shadowOf(game.getPackageManager()).installPackage(app);
		ComponentName auth = new ComponentName(app.packageName, AuthAppActivity.class.getName());
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(auth);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(auth, new IntentFilter(app.packageName + ".action.OAUTH"));
		try {
			DouyuGameSdk.getInstance().login(game, recorder("login"));
			proxy = run(AuthProxyActivity.class);
			H5Activity page = h5(400);
			// The page asks for the app by calling back with use_app=1, which sets RESULT_USE_APP.
			navigate(page, CALLBACK + "?use_app=1");
			assertEquals(H5Login.RESULT_USE_APP, shadowOf(page).getResultCode());
			back(page, 400);
			// Advances looper time one second so delayed work runs before the app request, code
			// 5001, is looked for.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			IntentForResult r = forResult(5001);
			AuthAppActivity appScreen = Robolectric.buildActivity(AuthAppActivity.class, r.intent).setup().get();
			waitFor(appScreen::isFinishing);
			back(appScreen, 5001);
			String login = result();
			assertTrue(login, login.matches("login ok \\{sid=s[0-9a-f]{16}\\}"));
		} finally {
			// Removed even when an assertion fails.
			shadowOf(game.getPackageManager()).removePackage(app.packageName);
		}
	}

	@Test
	public void useAppWithoutTheAppFailsAndOffersDownload() throws Exception {
		DouyuGameSdk.getInstance().login(game, recorder("login"));
		proxy = run(AuthProxyActivity.class);
		H5Activity page = h5(400);
		// With no app installed, the same request fails with -103, shows a toast and starts the
		// service's download page.
		navigate(page, CALLBACK + "?use_app=1");
		back(page, 400);
		assertEquals("login -103 授权登录失败", result());
		assertEquals("请下载安装最新斗鱼客户端", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://sdk.example/download", download.getDataString());
	}

	@Test
	public void requiredMobileBindLeftUndoneCancelsLogin() throws Exception {
		// With binding required, the bind page (code 302) follows the login page.
		SdkService.rules(true, false, "");
		h5Login(false, "carol");
		H5Activity bind = h5(302);
		assertTrue(shadowOf(web(bind)).getLastLoadedUrl().startsWith("http://sdk.example/h5/bind/mobile?"));
		// After submitting 123 the bind page is offered again, and leaving it with back cancels
		// the whole login and clears the stored token.
		navigate(bind, form("/h5/bind/mobile/submit", "access_token=" + PrefsUtil.getString(game, "access_token") + "&value=123"));
		back(bind, 302);
		bind = h5(302);
		bind.onBackPressed();
		back(bind, 302);
		assertEquals("login -100 授权登录取消", result());
		assertTrue(PrefsUtil.getString(game, "access_token").isEmpty());
	}

	@Test
	public void requiredIdentityVerifiedOnlyWhenThePageConfirms() throws Exception {
		// With identity required, the verify page (code 301) follows login; only the second value
		// sets ident_status and completes login.
		SdkService.rules(false, true, "");
		h5Login(false, "dave");
		H5Activity verify = h5(301);
		String token = PrefsUtil.getString(game, "access_token");
		navigate(verify, form("/h5/bind/ident/submit", "access_token=" + token + "&value=123"));
		back(verify, 301);
		assertFalse(PrefsUtil.getBoolean(game, "ident_status"));
		verify = h5(301);
		navigate(verify, form("/h5/bind/ident/submit", "access_token=" + token + "&value=11010519491231002X"));
		back(verify, 301);
		String r = result();
		assertTrue(r, r.matches("login ok \\{sid=s[0-9a-f]{16}\\}"));
		assertTrue(PrefsUtil.getBoolean(game, "ident_status"));
	}

	@Test
	public void payChecksLoginThenNetworkThenParamsAndOrderStaysUnpaid() throws Exception {
		DouyuGameSdk sdk = DouyuGameSdk.getInstance();
		sdk.checkSdkValid(game);
		// The checks run in order: empty login info gives -105 even without a network, login info
		// without a network gives -104, and with both a null order gives -102.
		SdkLog.saveLoginInfo(game, "", "");
		ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		sdk.pay(null, recorder("pay"));
		SdkLog.saveLoginInfo(game, "t1", "o1");
		sdk.pay(null, recorder("pay"));
		shadowOf(cm).setActiveNetworkInfo(on);
		sdk.pay(null, recorder("pay"));
		assertEquals("[pay -105 没有登录, pay -104 网络未连接, pay -102 支付订单为空]", results.toString());
		results.clear();

		h5Login(false, "erin");
		result();
		DouyuSdkParams order = new DouyuSdkParams().put("cp_order", "g42").put("money", "600");
		String orderNo = null;
		for (int i = 0; i < 2; i++) {
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			sdk.pay(order, recorder("pay"));
			H5Activity page = run(H5Activity.class);
			// The order number comes from the page's hidden order_no field, and every pay call
			// must create a new one.
			Matcher m = Pattern.compile("name=\"order_no\" value=\"(\\w+)\"").matcher(navigate(page, shadowOf(web(page)).getLastLoadedUrl()));
			assertTrue(m.find());
			assertFalse("each pay is a new order", m.group(1).equals(orderNo));
			orderNo = m.group(1);
			if (i == 0) {
				// Only the first order is marked paid, so the first submission reports ok with its
				// order_no and the second -103.
				StubServer.markPaid(orderNo);
			}
			navigate(page, form("/h5/pay/submit", "order_no=" + orderNo));
			assertTrue(page.isFinishing());
			assertEquals(i == 0 ? "pay ok {order_no=" + orderNo + "}" : "pay -103 订单未支付", result());
		}
	}

	@Test
	public void engineExitGameShowsSdkExitDialogAndConfirmReachesEngine() throws Exception {
		Robolectric.buildActivity(DDZ.class).setup();
		EngineLog.clear();
		// Negative comes first, so a null log shows that cancelling sent nothing; positive then
		// sends nativeOnExitGame with this JSON.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			MingyouPay.exitGame();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals("退出游戏", shadowOf(d).getTitle().toString());
			d.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? null : "nativeOnExitGame({\"is3rdExiterProvide\":true,\"userOperator\":1})",
					EngineLog.last("nativeOnExitGame"));
		}
	}

	@Test
	public void splashIsTheStoredImageFetchedOnTheCallBefore() throws Exception {
		// The first call has no stored image and returns null; the test waits for the image and
		// exit text to be stored, after which the same call returns the image, 18 pixels wide.
		assertNull(DouyuGameSdk.getInstance().getSplashBitmap(game));
		waitFor(() -> PosConfig.loadSplashBitmap(game) != null && !PrefsUtil.getString(game, "exit_text").isEmpty());
		Bitmap b = DouyuGameSdk.getInstance().getSplashBitmap(game);
		assertEquals("the portrait image", 18, b.getWidth());
		assertEquals("休息一下？确定要退出游戏吗？", PrefsUtil.getString(game, "exit_text"));
	}

	@Test
	public void validitySignAndVersion() throws Exception {
		assertEquals("SDK接入正确", DouyuGameSdk.getInstance().checkSdkValid(game));
		PackageInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
		String[] kept = info.requestedPermissions;
		// Narrowing the permissions to the network-state one makes the check name INTERNET as
		// missing; the list is restored in finally because the same package info serves later
		// calls.
		info.requestedPermissions = new String[] {"android.permission.ACCESS_NETWORK_STATE"};
		try {
			assertEquals("AndroidManifest缺少权限: android.permission.INTERNET", DouyuGameSdk.getInstance().checkSdkValid(game));
		} finally {
			info.requestedPermissions = kept;
		}
		// A sign must be 32 lowercase hex characters: a short uppercase one is rejected, and an
		// empty one gets its own message.
		assertEquals("签名格式正确", DouyuGameSdk.checkPaySignValid("0cc175b9c0f1b6a831c399e269772661"));
		assertEquals("签名格式错误，应为32位小写MD5", DouyuGameSdk.checkPaySignValid("0CC175B9"));
		assertEquals("签名为空", DouyuGameSdk.checkPaySignValid(""));
		assertEquals("3.0.4", DouyuGameSdk.getSDKVersion());
	}
}
