/*
 * Collects device, network, CPU, memory and app-version facts into static fields and then copies
 * them into one CSoftInfo. initialize must run first: it stores the context that GetNetSta reads.
 * It fills the fields in order and calls initSoftInfo last, so the CSoftInfo copy sees their final
 * values.
 */
package com.valvatix.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valvatix.common.model.CSoftInfo;
import com.valvatix.game.AppConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 设备信息帮助类
 * */
public class DeviceHelper {

	public static int widthPixels; // 整个屏幕的宽度（像素）
	public static int heightPixels; // 整个屏幕的高度（像素）
	/**
	 * Starts at 4, the same value GetNetSta assigns for WiFi. It keeps its previous value when no
	 * network is connected.
	 */
	public static int netType = 4;
	public static int netSubType = 0;
	public static String imei; // imei串号
	public static String imsi;
	public static int sdk_int; // SDK版本号
	public static String brand; // 品牌类型
	public static String model; // 机型
	public static int memory; // 内存
	public static String iccid;
	public static String android_id;
	public static String Cpuid;
	/**
	 * Set only by initialize. Calling GetNetSta before initialize dereferences null and throws
	 * NullPointerException.
	 */
	private static Context mContext = null;
	public static CSoftInfo cSoftInfo;

	public static String version_str;
	public static String mac_address;//mac地址
	

	public static void initialize(Context context) {

		mContext = context;

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;

		TelephonyManager telephonyManager = ((TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE));
		imei = telephonyManager.getDeviceId();

		// These null checks store "" for a missing device ID, subscriber ID, ANDROID_ID, brand,
		// model or SIM serial, so the copies in cSoftInfo hold empty text rather than null.
		if (imei == null) {
			imei = "";
		}

		imsi = telephonyManager.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
		sdk_int = android.os.Build.VERSION.SDK_INT;

		android_id = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (android_id == null) {
			android_id = "";
		}
		brand = Build.BRAND;
		if (brand == null) {
			brand = "";
		}
		model = Build.MODEL;
		if (model == null) {
			model = "";
		}
		memory = initMemory();
		// initMemory gives MB, which stays unchanged, as does 0 after a read failure; only a byte
		// count above 1 MiB would be converted.
		if (memory > (1024 * 1024)) {
			memory = memory / (1024 * 1024);
		}

		iccid = telephonyManager.getSimSerialNumber();
		if (iccid == null) {
			iccid = "";
		}

		// Runs before initSoftInfo so that netType and netSubType are current when they are
		// copied.
		GetNetSta();

		// Element 0 is the text built from the first cpuinfo line. It is "" if the file can't be
		// read.
		Cpuid = getCpuInfo()[0];

		// Preset to "" so that a failed package lookup leaves empty text.
		version_str = "";
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(
					mContext.getPackageName(), 0);
			version_str = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		initSoftInfo(mContext);
		
		

	}

	/**
	 * Maps the active connection to netType and netSubType. WiFi gives 4. On mobile, CDMA gives
	 * 3/1, UMTS or HSDPA gives 2/2, EVDO_0 or EVDO_A gives 3/2, and any other subtype gives 1/2.
	 * With no connected network, both fields keep their prior values.
	 */
	public static void GetNetSta() {
		Log.e("GetNetSta...", "");
		ConnectivityManager connectMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			Log.e("info...", "info..." + info.getType() + ".."
					+ info.getSubtype());

		if (info == null || !info.isConnected()) {

		} else {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				// netSubType is not reset here, so any earlier mobile subtype value stays.
				netType = 4;
				Log.e("GetNetSta...", "NETTYPE_WIFI");
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				if ((info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA)) {
					netType = 3;
					netSubType = 1;
					Log.e("GetNetSta...", "NETWORK_TYPE_CDMA");
				} else if ((info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE)
						|| (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS)) {
					// netType is left untouched, so on a first call it stays 4.
					netSubType = 1;
					Log.e("GetNetSta...", "NETWORK_TYPE_GPRS");
				} else if ((info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS)
						|| (info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA)) {
					netType = 2;
					netSubType = 2;
				} else if ((info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0)
						|| (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A)) {
					netType = 3;
					netSubType = 2;
				} else {
					netType = 1;
					netSubType = 2;
				}
			}
		}
		Log.e("GetNetSta...", "netType..." + netType);

	}

	private static int initMemory() {
		String memInfoPath = "/proc/meminfo"; // 系统内存信息文件
		int initial_memory = 0; // 返回的内存信息结果变量
		try {
			// Only IOException is caught, so an unreadable file returns 0.
			FileReader fileReader = new FileReader(memInfoPath);
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			String firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小

			String[] fields = firstLine.split("\\s+");

			for (String num : fields) {
				Log.i(firstLine, num + "\t");
			}

			// The first line splits into name, number and unit, so index 1 is the size in kB. For
			// example, 1000000 kB gives 976 MB.
			initial_memory = Integer.valueOf(fields[1]).intValue() / 1024; // 获得系统总内存，单位是KB，除以1024转换为MB
			reader.close();

		} catch (IOException e) {
		}
		return initial_memory;
	}

	/**
	 * Reads the first two lines of /proc/cpuinfo. Element 0 joins every field from index 2 on,
	 * each followed by a space. For example, "Processor : ARMv7 rev 1" gives "ARMv7 rev 1 ".
	 * Element 1 appends the third field of the second line. If the file can't be opened, both
	 * elements stay "".
	 */
	public static String[] getCpuInfo() {
		String cpuInfoPath = "/proc/cpuinfo";
		String[] cpuInfo = { "", "" }; // 1-cpu型号 //2-cpu频率
		String[] fields;
		try {
			FileReader fr = new FileReader(cpuInfoPath);
			BufferedReader reader = new BufferedReader(fr, 8192);
			String line = reader.readLine();
			fields = line.split("\\s+");
			for (int i = 2; i < fields.length; i++) {
				cpuInfo[0] = cpuInfo[0] + fields[i] + " ";
			}
			line = reader.readLine();
			fields = line.split("\\s+");
			cpuInfo[1] += fields[2];
			reader.close();
		} catch (IOException e) {
		}
		return cpuInfo;
	}

	/**
	 * Packs a dotted version into major*1000000 + minor*1000 + patch, for example "1.2.3" gives
	 * 1002003 and "2.10" gives 2010000. It needs at least two numeric parts, and a missing patch
	 * counts as 0.
	 */
	private static int getVersion(String versionname) {
		String[] sp = versionname.split("\\.");
		int major = Integer.parseInt(sp[0]);
		int minor = Integer.parseInt(sp[1]);
		int patch = 0;
		if (sp.length >= 3)
			patch = Integer.parseInt(sp[2]);
		return major * 1000000 + minor * 1000 + patch;
	}

	private static void initSoftInfo(Context context) {
		cSoftInfo = new CSoftInfo();
		// Preset to "" so a NameNotFoundException leaves empty text.
		cSoftInfo.SotfVer = "";
		
			try {
				cSoftInfo.SotfVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		
		
		cSoftInfo.LobbyVer = 0;
		cSoftInfo.MChannel = AppConfig.channelId;
		cSoftInfo.SChannel = AppConfig.childChannelId;
		cSoftInfo.SysType = 1;
		// SysVer and RomVer both take Build.VERSION.RELEASE, and SysType is fixed at 1.
		cSoftInfo.SysVer = android.os.Build.VERSION.RELEASE;
		cSoftInfo.HardName = brand;
		cSoftInfo.HardType = model;
		cSoftInfo.HardCode = imei;
		cSoftInfo.ScreenWidth = widthPixels;
		cSoftInfo.ScreenHeight = heightPixels;

		cSoftInfo.NetType = netType;
		cSoftInfo.NetSubType = netSubType;

		cSoftInfo.CardCode = imsi;
		cSoftInfo.Cpuid = Cpuid;
		cSoftInfo.SystemID = android_id;
		cSoftInfo.RomVer = android.os.Build.VERSION.RELEASE;
		cSoftInfo.Iccid = iccid;
		// RomSize receives memory, the total RAM in MB computed in initialize.
		cSoftInfo.RomSize = memory;

		cSoftInfo.mac_address = mac_address;
		cSoftInfo.version_str = version_str;
	}

}
