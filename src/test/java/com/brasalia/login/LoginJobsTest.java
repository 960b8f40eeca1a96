/*
 * Drives the login, logout, account-switch and exit-game flows that the engine starts through
 * MingyouPay and ThirdLoginStart, against the stub HTTP server and the engine call log. Each test
 * starts the server, sets the SDK rules, grants every requested permission and builds a fresh DDZ.
 * It then drops the activities started so far and clears the log, so only the flow under test is
 * seen. The helpers pump the main looper until an engine line, a titled AlertDialog or an SDK
 * login activity appears. One helper runs the SDK proxy activity through the H5 page to turn a
 * user name into a code. Later tests pin the error codes, retry dialogs, the worker queue, the
 * inner-net settings file and request signing.
 */
package com.brasalia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.brasalia.game.ddz.DDZ;
import com.brasalia.pay.jni.MingyouPay;
import com.brasalia.pay.utils.AppConfig;
import com.evmeto.gamesdk.AuthProxyActivity;
import com.evmeto.gamesdk.util.PrefsUtil;

import cn.sharesdk.demo.WebShare;

import org.cocos2dx.util.GameUtilJni;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.engine.EngineLog;
import stub.server.LoginService;
import stub.server.SdkService;
import stub.server.StubServer;

/** Login, logout and account switch, exit game from the engine's calls, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Login JSON with cid, gameid and scid, where %s is the callbackInfo each test picks: empty
	 * runs the full SDK screen, "1" is used before calling requestToken directly, "3" opens no
	 * login screen, and "2" with no network reports -104.
	 */
	private static final String LOGIN = "{\"cid\":3,\"gameid\":77,\"scid\":\"一区\",\"callbackInfo\":\"%s\"}";
	private DDZ game;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		SdkService.rules(false, false, "");
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the package requests before the activity is built, so the game's
		// permission checks pass during setup.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		game = Robolectric.buildActivity(DDZ.class).setup().get();
		// Forgets the activities launched during setup, so sdkLogin() only sees what a test itself
		// starts.
		shadowOf(app).clearNextStartedActivities();
		EngineLog.clear();
	}

	@After
	public void tearDown() {
		// isThirdLogin is static and one test turns it off, so it is restored for the next test.
		AppConfig.isThirdLogin = true;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s and idles the main looper each round, so posted
		// callbacks and dialogs run while HTTP work on other threads gets real time to finish.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String engine(String name) throws InterruptedException {
		// Returns the latest logged engine call of that name once one exists, so callers clear the
		// log first when they expect a new line.
		waitFor(() -> EngineLog.last(name) != null);
		return EngineLog.last(name);
	}

	/** The SDK's login screen started by the game, or null. */
	private static Intent sdkLogin() {
		// Taking the next started activity also consumes it, and an intent for any other activity
		// is dropped and gives null.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i != null && AuthProxyActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
	}

	/** The SDK login run to its sid: the H5 page's part is the code the service gives user. */
	private void sdkLoginAs(String user) throws Exception {
		Intent start = sdkLogin();
		assertTrue(start != null);
		// The proxy is built from the game's own intent and is expected to start the H5 page for
		// result with request code 400, which is answered below.
		AuthProxyActivity proxy = Robolectric.buildActivity(AuthProxyActivity.class, start).setup().get();
		waitFor(() -> shadowOf(proxy).peekNextStartedActivityForResult() != null);
		assertEquals(400, shadowOf(proxy).getNextStartedActivityForResult().requestCode);
		HttpURLConnection c = (HttpURLConnection) new URL("http://sdk.example/h5/login/submit?user=" + user + "&redirect_uri=http://cb").openConnection();
		c.setInstanceFollowRedirects(false);
		String code = c.getHeaderField("Location").replaceAll(".*code=", "");
		// Hands the code back as the H5 page's result, which lets the SDK finish and the game
		// trade the sid for a token.
		shadowOf(proxy).callOnActivityResult(400, Activity.RESULT_OK, new Intent().putExtra("code", code));
	}

	private static AlertDialog dialog(String title) throws InterruptedException {
		// Waits until the newest dialog is a showing AlertDialog with exactly this title, so a
		// dismissed dialog with the same title does not count.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void loginTradesTheSdkSidForTheServersToken() throws Exception {
		MingyouPay.loginSDK(String.format(LOGIN, ""));
		sdkLoginAs("alice");
		String line = engine("nativeOnSDKLogin");
		String sid = ThirdLoginStart.getInstance().uid;
		// The SDK sid is kept in uid and takes the form "s" followed by 16 hex digits.
		assertTrue(sid, sid.matches("s[0-9a-f]{16}"));
		// Code 101 carries the token the login service derives from that sid and the gameid 77
		// taken from LOGIN.
		assertEquals("nativeOnSDKLogin({\"code\":101,\"token\":\"" + LoginService.tokenFor(sid, "77") + "\"})", line);
	}

	@Test
	public void logoutGoesThroughTheSdkAndAccountSwitchLogsInAgain() throws Exception {
		// A saved SDK access token, so the logout can be seen clearing it.
		PrefsUtil.putString(game, "access_token", "t1");
		MingyouPay.logoutSDK();
		assertEquals("nativeOnSDKLogout({\"code\":105,\"callbackInfo\":\"0\"})", engine("nativeOnSDKLogout"));
		assertEquals("SDK session cleared", "", PrefsUtil.getString(game, "access_token"));

		EngineLog.clear();
		// SDK error -107 acts as an account switch: the engine gets logout code 104 with
		// callbackInfo "2", and the SDK login screen opens again.
		game.onError("-107", "s1");
		assertEquals("nativeOnSDKLogout({\"code\":104,\"callbackInfo\":\"2\"})", engine("nativeOnSDKLogout"));
		assertTrue("login shown again", sdkLogin() != null);
	}

	@Test
	public void exitConfirmedInTheSdkDialogEndsTheGame() throws Exception {
		MingyouPay.exitGame();
		// Confirming the exit reports userOperator 1. The second entry point below shows the same
		// titled dialog, and its negative button reports 2 while the game goes on.
		dialog("退出游戏").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("nativeOnExitGame({\"is3rdExiterProvide\":true,\"userOperator\":1})", engine("nativeOnExitGame"));

		EngineLog.clear();
		ThirdLoginStart.getInstance().exitGame();
		dialog("退出游戏").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("cancel: the game goes on", "nativeOnExitGame({\"is3rdExiterProvide\":true,\"userOperator\":2})", engine("nativeOnExitGame"));
	}

	@Test
	public void withoutThirdPartyLoginLoginIs100AndLogoutAlways100() throws Exception {
		// With third-party login off, nothing reaches the SDK. Login answers 100 with an empty
		// token, every logout answers 100 keeping the callbackInfo it was given, and no login
		// screen opens.
		AppConfig.isThirdLogin = false;
		MingyouPay.loginSDK("{}");
		assertEquals("nativeOnSDKLogin({\"code\":100,\"token\":\"\"})", engine("nativeOnSDKLogin"));
		MingyouPay.logoutSDK();
		assertEquals("nativeOnSDKLogout({\"code\":100,\"callbackInfo\":\"\"})", engine("nativeOnSDKLogout"));
		ThirdLoginStart.getInstance().handleLogout(2, true);
		assertEquals("nativeOnSDKLogout({\"code\":100,\"callbackInfo\":\"2\"})", engine("nativeOnSDKLogout"));
		assertNull(sdkLogin());
	}

	@Test
	public void loginJsonNeedsCidGameidScid() {
		try {
			// gameid is missing, so the JSONException comes out wrapped in a RuntimeException on
			// the caller's thread, before any screen opens.
			MingyouPay.loginSDK("{\"cid\":3,\"scid\":\"s1\"}");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof JSONException);
		}
		assertNull(sdkLogin());
	}

	@Test
	public void ignoreLoginFlagShowsNoLoginAndSdkErrorsReachTheEngine() throws Exception {
		MingyouPay.loginSDK(String.format(LOGIN, "3"));
		assertNull(sdkLogin());
		ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// With no active network, login reports -104 with an empty token; the finally block
		// restores the network for the later steps.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			MingyouPay.loginSDK(String.format(LOGIN, "2"));
		} finally {
			shadowOf(cm).setActiveNetworkInfo(on);
		}
		assertEquals("nativeOnSDKLogin({\"code\":-104,\"error\":\"网络未连接\",\"token\":\"\"})", engine("nativeOnSDKLogin"));
	}

	@Test
	public void sidTheServiceNeverIssuedGets103WithTheServersMessage() throws Exception {
		MingyouPay.loginSDK(String.format(LOGIN, "1"));
		// A sid the login service never issued is rejected. The engine gets 103 with the server's
		// message, and the same message shows in the 数据错误 dialog.
		ThirdLoginStart.getInstance().requestToken("sforged");
		AlertDialog d = dialog("数据错误");
		String line = engine("nativeOnSDKLogin");
		assertTrue(line, line.startsWith("nativeOnSDKLogin({\"code\":103,\"error\":\"登录凭证无效(sforged)\""));
		assertEquals("登录凭证无效(sforged)", shadowOf(d).getMessage().toString());
	}

	@Test
	public void noServerBadStatusOrNoTokenUrlShowAnErrorAndRetryGoesOn() throws Exception {
		MingyouPay.loginSDK(String.format(LOGIN, "1"));
		ThirdLoginStart start = ThirdLoginStart.getInstance();
		// A loopback address on port 1 refuses the connection, giving the 915 network-error dialog
		// and no engine call. trdUrl is put back at once because the retries below must reach the
		// entry host.
		start.trdUrl = "http://127.0.0.1:1/get_third_entry.php";
		try {
			// issued() registers the sid with the login service, so the sid itself is accepted
			// once a request gets through.
			start.requestToken(LoginService.issued("sretry"));
		} finally {
			start.trdUrl = "http://entry.example/get_third_entry.php";
		}
		AlertDialog d = dialog("网络错误");
		assertEquals("您的网络有错误，请修复您的网络环境(915)", shadowOf(d).getMessage().toString());
		assertNull(EngineLog.last("nativeOnSDKLogin"));
		// a status other than 200, then a reply that lists no token url: each shows its error and retry goes on
		start.httpConnector.setHttpurl("http://entry.example/files/none");
		// The negative button retries with whatever URL the connector holds at that moment, so the
		// URL is changed while the dialog is still up: a non-200 status gives 914.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		d = dialog("网络错误");
		assertEquals("您的数据有异常，请联系客户电话 0000-00000000(914)", shadowOf(d).getMessage().toString());
		start.httpConnector.setHttpurl("http://entry.example/token/1.php");
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A 200 reply that lists no token URL gives the 数据错误 dialog instead, with its own message.
		d = dialog("数据错误");
		assertEquals("没有可用的登录地址", shadowOf(d).getMessage().toString());
		// Back on the entry URL, the retry completes and the engine finally gets 101.
		start.httpConnector.setHttpurl(start.trdUrl);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(engine("nativeOnSDKLogin").contains("\"code\":101"));
	}

	@Test
	public void aRequestQueuedAsTheWorkerGoesToWaitIsStillSent() throws Exception {
		ThirdLoginStart start = ThirdLoginStart.getInstance();
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(5000);
			// The connector runs its own worker, which takes queued requests and posts replies
			// through the main-looper handler.
			ThirdPartyHttpConnector c = new ThirdPartyHttpConnector("http://127.0.0.1:" + server.getLocalPort() + "/", new Handler(Looper.getMainLooper()));
			c.addEvent(start.new DataReq(null, ThirdLoginStart.GETURL));
			try (Socket first = server.accept()) {
				// Holding the connector's monitor keeps its worker blocked at that lock while the
				// queue is empty. A request added in that window must still be picked up.
				synchronized (c) {
					// answered, the worker finds the queue empty and then the lock taken, as the next request comes
					first.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					// The 300 ms give the worker time to read the first reply and reach the lock
					// before the second request is queued.
					Thread.sleep(300);
					c.addEvent(start.new DataReq("a=1", ThirdLoginStart.GETTOKEN));
				}
			}
			// This accept times out after 5 s with an exception if the request queued during the
			// race is never sent.
			server.accept().close();
			c.shutdown();
		}
	}

	@Test
	public void innerNetTakesTheTokenUrlFromTheLocalSettingsFile() throws Exception {
		// The settings file on the sdcard path selects the inner net with isout=FALSE, and its
		// reqUrl is a refused loopback port, so a login that uses it ends in the network-error
		// dialog.
		File f = new File(WebShare.getSdcardPath(), GameUtilJni.IP_CONFIG_FILE);
		Files.write(f.toPath(), "isout=FALSE\nport=8001\nreqUrl=http://127.0.0.1:1/token/inner.php\n".getBytes(StandardCharsets.UTF_8));
		try {
			// read once, when the game starts: the engine and the login agree on the inner net
			Robolectric.buildActivity(DDZ.class).setup();
			// The value 0 shows the file was read at setup and that the engine side also sees the
			// inner net.
			assertEquals(0, GameUtilJni.GetIpconfigIsOutNet());
			MingyouPay.loginSDK(String.format(LOGIN, "1"));
			ThirdLoginStart.getInstance().requestToken(LoginService.issued("sinner"));
			dialog("网络错误");
			assertNull(EngineLog.last("nativeOnSDKLogin"));
		} finally {
			f.delete();
			// isOuterNet is static and stays false after the file is gone, so it is reset by hand.
			GameUtilJni.isOuterNet = true;
		}
	}

	@Test
	public void signatureIsMd5OfTheSortedParameters() throws Exception {
		// getSign is private and static, so it is reached by reflection and invoked with a null
		// receiver.
		Method sign = ThirdLoginStart.class.getDeclaredMethod("getSign", String.class);
		sign.setAccessible(true);
		assertEquals("&sig=901f21f0f72fc9a2d168480dc797a5ec", sign.invoke(null, "b=2&a=1"));
		// The parameters are sorted before hashing, so both orders give the same "&sig=" suffix.
		assertEquals(sign.invoke(null, "a=1&b=2"), sign.invoke(null, "b=2&a=1"));
	}
}
