/*
 * Main game activity. onCreate reads channel ids from manifest meta-data, wires up GameUtilJni,
 * the pay listener and third-party login, and gathers device info. It then watches battery,
 * connectivity, package installs and signal strength, and passes each change to GameUtilJni. The
 * engine calls the public methods to open the album, camera or QR scanner, whose results return
 * through onActivityResult, and to place web views at given pixel positions. The static helpers
 * use instance, the last created activity, so they need onCreate to have run first.
 */
package com.valvatix.game;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.sharesdk.demo.WebShare;

import com.brasalia.game.ddz.douyu.R;
import com.brasalia.login.ThirdLoginStart;
import com.brasalia.pay.PayGlobalParams;
import com.brasalia.pay.PayListener;
import com.brasalia.pay.jni.MingyouPay;
import com.valvatix.common.utils.AppReceiver;
import com.valvatix.common.utils.DeviceHelper;
import com.valvatix.game.zxing.CaptureActivity;

import org.cocos2dx.util.GameUtilJni;
import org.cocos2dx.util.Log1;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 游戏主Activity：初始化GameUtilJni、设备信息、日志，提供引擎调用的网页、拍照、扫码等功能
 */
public class BaseActivity extends Activity {
	/**
	 * These stay at 0 and empty unless readLocation finds a last known position.
	 */
	public static double latitude = 0;
	public static double longitude = 0;
	public static String address = "";
	//为true时不写日志文件
	public static boolean closeBug = false;
	/**
	 * The request codes tell the three result paths apart in onActivityResult.
	 */
	static final int REQUEST_ALBUM = 1;
	static final int REQUEST_CAMERA = 2;
	static final int REQUEST_SCAN = 3;
	/**
	 * Static, so the log is set up once per process even if the activity is recreated.
	 */
	private static boolean logInited = false;
	private static BaseActivity instance;
	private WebView winWebView;
	//安装应用的广播(Android 8起只能在运行时注册)
	private AppReceiver appReceiver = new AppReceiver();

	/**
	 * Only message 10 is handled. It creates PayGlobalParams for this activity and then tells the
	 * engine the pay SDK is ready; all other messages are ignored.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				//支付SDK初始化：创建PayGlobalParams(PayListener在onCreate中注册)
				PayGlobalParams.createInstance(BaseActivity.this);
				GameUtilJni.PaymentSDKInitOK();
			}
		}
	};

	//电量与网络变化
	private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// The level is scaled to a whole percentage, with truncating division: level 45 of
				// scale 50 gives 90, and 1 of 3 gives 33.
				AppConfig.phonePower = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
						/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				GameUtilJni.mELevel = AppConfig.phonePower;
				GameUtilJni.updatePhonePower(AppConfig.phonePower);
			} else {
				// Any other action here is the connectivity change, since the filter holds only
				// these two actions.
				AppConfig.phoneApnType = getApnType();
				GameUtilJni.updateSystemEvent(3, AppConfig.phoneApnType);
			}
		}
	};

	private PhoneStateListener signalListener = new PhoneStateListener() {
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// getLevel gives 0 to 4 bars. Event type 2 carries signal and type 3 carries the
			// network type.
			AppConfig.phoneSignal = signalStrength.getLevel();
			GameUtilJni.updateSystemEvent(2, AppConfig.phoneSignal);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!logInited) {
			Log1.init(this);
			logInited = true;
		}
		// instance must be set before readLocation below, because its permission check goes
		// through the static instance.
		instance = this;
		setContentView(R.layout.activity_main);
		try {
			Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// String.valueOf turns a missing key into the text "null" and a numeric value into its
			// digits.
			AppConfig.channelId = String.valueOf(meta.get("CHANNEL_ID"));
			AppConfig.childChannelId = String.valueOf(meta.get("CHILD_CHANNEL_ID"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The pay library's boolean flag is stored here as the string "1" or "0".
		AppConfig.bThirdLogin = com.brasalia.pay.utils.AppConfig.isThirdLogin ? "1" : "0";
		GameUtilJni.setActivity(this);
		GameUtilJni.init(this);
		MingyouPay.registerPayListener(new PayListener(this));
		ThirdLoginStart.createInstance(this, "douyu");
		ThirdLoginStart.getInstance().initInActivity(new SdkLoginListener());
		DeviceHelper.mac_address = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		DeviceHelper.initialize(this);

		// The network type is read once up front. ACTION_BATTERY_CHANGED is sticky, so registering
		// the receiver delivers the current battery level right away.
		AppConfig.phoneApnType = getApnType();
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(phoneStateReceiver, filter);
		IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry package: URIs, and without this data scheme the filter would
		// match none of them.
		added.addDataScheme("package");
		registerReceiver(appReceiver, added);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		readLocation();

		initWebView((WebView) findViewById(R.id.webView));
	}

	@Override
	protected void onDestroy() {
		// Undoes all three registrations made in onCreate, so the receivers and the listener do
		// not outlive the activity.
		unregisterReceiver(phoneStateReceiver);
		unregisterReceiver(appReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	public static BaseActivity getInstance() {
		return instance;
	}

	/**
	 * Maps the active network to AppConfig codes: 0 for none or not connected, 1 for wifi, 3 when
	 * GameUtilJni reports a non-empty proxy, and 2 otherwise.
	 */
	private int getApnType() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return GameUtilJni.getApnProxy(this).length() > 0 ? 3 : 2;
	}

	//最后一次定位的经纬度和地址
	private void readLocation() {
		// Without fine location permission, the coordinates and address keep their defaults.
		if (!isCheckPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix is preferred and a network fix is the fallback; if both are null, earlier
		// values stay.
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return;
		}
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		try {
			// If the Geocoder throws IOException, the coordinates are already updated but address
			// keeps its old value.
			List<Address> list = new Geocoder(this).getFromLocation(latitude, longitude, 1);
			if (list != null && list.size() > 0) {
				address = list.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isCheckPermission(String permission) {
		// Goes through the static instance, so it only works after the first onCreate.
		return instance.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	//能否打开摄像头
	public static boolean isCameraCanUse() {
		Camera camera = null;
		try {
			// open throws when there is no camera or it is in use. A successful open is released
			// at once so the check does not hold the camera.
			camera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (camera == null) {
			return false;
		}
		camera.release();
		return true;
	}

	//扫描二维码
	public static void callCsapture() {
		// Starting from instance routes the result to BaseActivity.onActivityResult under
		// REQUEST_SCAN.
		instance.startActivityForResult(new Intent(instance, CaptureActivity.class), REQUEST_SCAN);
	}

	//相册选图
	public void OpenAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_ALBUM);
	}

	//拍照
	public void OpenCameraZhaopian() {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are dropped, and the engine is not told.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_SCAN) {
			GameUtilJni.respScanTwoDmnCodeUrl(data.getStringExtra(CaptureActivity.RESULT));
			return;
		}
		try {
			// The album returns a content Uri that is decoded from a stream. ACTION_IMAGE_CAPTURE
			// with no output extra returns a small bitmap in the "data" extra.
			Bitmap bitmap = requestCode == REQUEST_ALBUM
					? BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()))
					: (Bitmap) data.getExtras().get("data");
			String dir = WebShare.getIconDir(this);
			// Both sources overwrite the same head.png in the icon folder. The engine then gets
			// the request code, the file path and the folder.
			String path = dir + "head.png";
			FileOutputStream out = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			GameUtilJni.onSdcardOkay(requestCode, path, dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//客服页面
	public void openOnlineServer(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void initWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
	}

	//在指定区域显示内嵌网页
	public void openIncludeWebView(String url, int left, int top, int width, int height) {
		// The container is given FrameLayout params with margins, which places it at left and top
		// with the given size in its parent.
		View rel = findViewById(R.id.webView_rel);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		lp.leftMargin = left;
		lp.topMargin = top;
		rel.setLayoutParams(lp);
		rel.setVisibility(View.VISIBLE);
		((WebView) findViewById(R.id.webView)).loadUrl(url);
	}

	public void closeIncludeWebView() {
		// The container is hidden and loading stops, but the WebView and its page stay for the
		// next open.
		findViewById(R.id.webView_rel).setVisibility(View.GONE);
		((WebView) findViewById(R.id.webView)).stopLoading();
	}

	//在指定区域创建网页窗口
	public void createWinWebview(String url, int left, int top, int width, int height) {
		// At most one window WebView exists; any earlier one is removed and destroyed first.
		removeWebview();
		winWebView = new WebView(this);
		initWebView(winWebView);
		// The view is added to winWebView_rel at the given pixel offsets and size.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = left;
		lp.topMargin = top;
		((ViewGroup) findViewById(R.id.winWebView_rel)).addView(winWebView, lp);
		winWebView.loadUrl(url);
	}

	public void removeWebview() {
		if (winWebView != null) {
			((ViewGroup) findViewById(R.id.winWebView_rel)).removeView(winWebView);
			// destroy runs only after the view has left the hierarchy, then the reference is
			// cleared so the visibility calls become no-ops.
			winWebView.destroy();
			winWebView = null;
		}
	}

	public void setVisibleWebview(boolean isVisible) {
		if (winWebView != null) {
			winWebView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	//返回键交给引擎处理
	@Override
	public void onBackPressed() {
		// super is not called, so back never closes the activity by itself; the engine decides
		// what happens.
		GameUtilJni.onKeyBackDown();
	}
}
