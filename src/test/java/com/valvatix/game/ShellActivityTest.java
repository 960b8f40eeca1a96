/*
 * Starts BaseActivity under Robolectric and calls the static GameUtilJni entry points as the
 * engine would. It checks the device facts they read, the views, dialogs and intents they produce,
 * and the callbacks they send back, which EngineLog records as name(args) lines. Shadows set the
 * battery, telephony, Wi-Fi, location and connectivity before start so the activity reads them
 * when it is created, and later broadcasts show how it reacts to change. setUp grants the
 * manifest's permissions and clears EngineLog, so EngineLog.last sees only lines from the current
 * test.
 */
package com.valvatix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brasalia.game.ddz.douyu.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvatix.common.ui.widget.WebDialog;
import com.valvatix.game.zxing.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.cocos2dx.util.GameUtilJni;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.engine.EngineLog;

/** BaseActivity and the engine calls it serves (device facts, exit, web dialog and views, phone helpers, pay SDK start, package added, back key). */
@RunWith(RobolectricTestRunner.class)
public class ShellActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start, which a test may call more than once. The fields then point at the newest
	 * activity.
	 */
	private ActivityController<BaseActivity> controller;
	private BaseActivity activity;

	@Before
	public void setUp() throws Exception {
		// Grants every permission the manifest requests. READ_CONTACTS later reads false, so it is
		// not among them.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		EngineLog.clear();
	}

	private void start() {
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
	}

	private static void idle() {
		// Runs main-looper tasks due within the next 50 ms, enough for the work the entry points
		// post to the UI thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static NetworkInfo network(int type) {
		// A connected NetworkInfo of the given type, used with setActiveNetworkInfo.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/** A PNG of the QR code of text. */
	private static File qrPng(String text) throws Exception {
		// Paints each module of a 120 by 120 QR matrix as a black or white pixel and writes a temp
		// PNG. It serves both as the album image and as the frame the scanner reads.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 120; x++) {
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
			}
		}
		File f = File.createTempFile("qrcode", ".png");
		ImageIO.write(img, "png", f);
		return f;
	}

	@Test
	public void deviceFactsComeFromTheDevice() throws Exception {
		// Level 74 on scale 200 is 74 * 100 / 200 = 37, which getPhonePower, getSystemEvent(1) and
		// the updatePhonePower callback all report.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 74).putExtra(BatteryManager.EXTRA_SCALE, 200));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:1a:11:f0:00:05");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is active at start, so getSystemEvent(3) reads 1, and the mobile network set later
		// makes it 2.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(31.25);
		loc.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		start();

		assertEquals("37 37 1", GameUtilJni.getPhonePower() + " " + GameUtilJni.getSystemEvent(1) + " " + GameUtilJni.getSystemEvent(3));
		assertEquals("updatePhonePower(37)", EngineLog.last("updatePhonePower"));
		assertEquals("860000000000017 02:1a:11:f0:00:05 31.25 121.5 10001 1 1", GameUtilJni.getimei() + " " + GameUtilJni.getmacadd() + " "
				+ GameUtilJni.getlatitude() + " " + GameUtilJni.getlongitude() + " " + GameUtilJni.mChannel() + " " + GameUtilJni.cChannel() + " " + GameUtilJni.ThirdLogin());
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, GameUtilJni.getscreenwidth());
		String memTotal = new java.util.Scanner(new File("/proc/meminfo")).nextLine().split("\\s+")[1];
		// The first field of /proc/meminfo's first line is in kB, while getmemory reports MB,
		// hence the division by 1024.
		assertEquals(Long.parseLong(memTotal) / 1024, GameUtilJni.getmemory());
		assertTrue(GameUtilJni.isCheckPermission("android.permission.CAMERA"));
		assertFalse(GameUtilJni.isCheckPermission("android.permission.READ_CONTACTS"));
		assertEquals(1, GameUtilJni.getisCameraCanUse());
		// the network changes: the engine is told and getSystemEvent follows
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The connectivity receiver's engine call is only seen after the looper runs.
		idle();
		assertEquals("updateSystemEvent(3, 2)", EngineLog.last("updateSystemEvent"));
		assertEquals(2, GameUtilJni.getSystemEvent(3));
	}

	/** The preferred APN of a WAP network: its proxy. */
	public static class WapApn extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] {"proxy", "port"});
			c.addRow(new Object[] {"10.0.0.172", "80"});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void wapIsTheMobileNetworkWithAnApnProxy() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		start();
		// Mobile is active but no APN provider is registered yet, so isWap reads -1.
		assertEquals(-1, GameUtilJni.isWap());
		ShadowContentResolver.registerProviderInternal("telephony", new WapApn());
		// With the provider in place, getApnProxy returns the proxy column and isWap turns to 1.
		assertEquals("10.0.0.172 1", GameUtilJni.getApnProxy(activity) + " " + GameUtilJni.isWap());
	}

	@Test
	public void exitApplicationAndExitAppFinishTheActivity() {
		start();
		GameUtilJni.exitApplication();
		idle();
		assertTrue(activity.isFinishing());
		// A fresh activity, so exitApp is checked on one that is not already finishing.
		start();
		GameUtilJni.exitApp();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webDialogLoadsUrlAndReportsAlertAndClose() {
		start();
		GameUtilJni.openweb("http://shell.example/page.html");
		idle();
		// Available only after idle has run the show that openweb posts.
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = (WebView) dialog.findViewById(R.id.dialog_webView);
		assertEquals("http://shell.example/page.html", shadowOf(web).getLastLoadedUrl());
		// Calls the chrome client as a page alert would, with a JsResult whose listener does
		// nothing. The alert goes to the engine, while closeWebDialog is sent only by closeweb
		// below.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "http://shell.example/page.html", "领取成功", new JsResult(r -> { }));
		assertEquals("onJsAlert(领取成功)", EngineLog.last("onJsAlert"));
		assertNull(EngineLog.last("closeWebDialog"));
		GameUtilJni.closeweb();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("closeWebDialog()", EngineLog.last("closeWebDialog"));
	}

	@Test
	public void webViewsAtTheRectangleAndOnlineService() {
		start();
		GameUtilJni.openIncludeWebView("http://shell.example/act.html", 10, 20, 300, 200);
		idle();
		View rel = activity.findViewById(R.id.webView_rel);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rel.getLayoutParams();
		// Visibility 0 is View.VISIBLE. The rectangle 10, 20, 300, 200 becomes the left and top
		// margins, width and height of webView_rel.
		assertEquals("0 10 20 300 200", rel.getVisibility() + " " + lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
		assertEquals("http://shell.example/act.html", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		GameUtilJni.closeIncludeWebView();
		idle();
		assertEquals(View.GONE, rel.getVisibility());

		ViewGroup win = (ViewGroup) activity.findViewById(R.id.winWebView_rel);
		GameUtilJni.createWinWebView("http://shell.example/win.html", 5, 6, 100, 50);
		idle();
		// createWinWebView adds its WebView as the first child of winWebView_rel with the
		// rectangle as margin layout params, and removeWinWebView takes it out again.
		WebView wv = (WebView) win.getChildAt(0);
		ViewGroup.MarginLayoutParams wlp = (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
		assertEquals("5 6 100 50 http://shell.example/win.html", wlp.leftMargin + " " + wlp.topMargin + " " + wlp.width + " " + wlp.height
				+ " " + shadowOf(wv).getLastLoadedUrl());
		GameUtilJni.setVisibleWinWebView(false);
		idle();
		assertEquals(View.GONE, wv.getVisibility());
		GameUtilJni.removeWinWebView();
		idle();
		assertEquals(0, win.getChildCount());

		GameUtilJni.openOnlineServer("http://shell.example/kefu");
		idle();
		// The online service url is opened through an ACTION_VIEW intent with the url as its data.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://shell.example/kefu", view.getAction() + " " + view.getData());
	}

	@Test
	public void dialClipboardAndVibrate() {
		start();
		GameUtilJni.opencall("10086");
		assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getData().toString());
		GameUtilJni.CopyStringToSystemTable("ABC123");
		assertEquals("ABC123", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		GameUtilJni.vibrate(120);
		assertEquals(120, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void headImageFromAlbumAndCameraIsSavedForTheEngine() throws Exception {
		start();
		File png = qrPng("head");
		// The album source starts ACTION_PICK for a result. The test answers with a content uri
		// whose stream the shadow resolver serves from the QR PNG.
		GameUtilJni.GetUserHeadModify("xiangce");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(png));
		shadowOf(activity).receiveResult(pick.intent, BaseActivity.RESULT_OK, new Intent().setData(picked));
		String line = EngineLog.last("onSdcardOkay");
		// The line carries source 1 and then the saved path, so splitting on ", " picks the path,
		// and that file must be non-empty.
		assertTrue(line, line.startsWith("onSdcardOkay(1, ") && new File(line.split(", ")[1]).length() > 0);

		GameUtilJni.GetUserHeadModify("zhaopian");
		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The camera source starts ACTION_IMAGE_CAPTURE and reads the bitmap from the data extra,
		// then reports source 2.
		shadowOf(activity).receiveResult(shot.intent, BaseActivity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		assertTrue(EngineLog.last("onSdcardOkay").startsWith("onSdcardOkay(2, "));
	}

	@Test
	public void scannedCodeReachesTheEngine() throws Exception {
		start();
		// Points the stub.camera.image property at a PNG of the invite text before the capture
		// activity is built from the scan intent.
		System.setProperty("stub.camera.image", qrPng("http://shell.example/invite?uid=42").getPath());
		GameUtilJni.openScanTwoDmnCode();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		idle();
		assertTrue(capture.isFinishing());
		// The capture activity's own result code and intent are handed to BaseActivity, the path a
		// real return from the scanner takes.
		shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("respScanTwoDmnCodeUrl(http://shell.example/invite?uid=42)", EngineLog.last("respScanTwoDmnCodeUrl"));
	}

	@Test
	public void initPaymentSdkAnswersPaymentSdkInitOk() {
		start();
		GameUtilJni.InitPaymentSDK();
		// The answer to the engine is posted, so the looper must run before EngineLog is read.
		idle();
		assertEquals("PaymentSDKInitOK()", EngineLog.last("PaymentSDKInitOK"));
	}

	@Test
	public void packageAddedReachesEngineOnlyInForeground() throws Exception {
		start();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.game"));
		// The shadow's default process list still reads as foreground here, so this broadcast
		// reaches the engine.
		app.sendBroadcast(added);
		idle();
		assertEquals("installMsg(package:com.other.game)", EngineLog.last("installMsg"));
		EngineLog.clear();
		ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// Marking this app's only process as background importance makes the receiver drop the
		// second broadcast, and the earlier clear ensures last sees nothing.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(bg));
		app.sendBroadcast(added);
		idle();
		assertNull(EngineLog.last("installMsg"));
	}
}
