/*
 * Static helpers for network type, empty-string checks and the local gift icon directory.
 */
package com.brasalia.pay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public class Util {

	/** 当前是否是移动cmwap接入点 */
	public static boolean isCMWap(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network; otherwise true only for a mobile connection whose
		// extra info equals "cmwap" ignoring case.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}

	public static boolean isEmptyStr(String str) {
		// Whitespace-only strings count as empty too, e.g. "  " is empty.
		return str == null || str.trim().length() == 0;
	}

	/** 礼包图标的本地目录(sd卡上)，不存在时创建 */
	public static String getGiftIconDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "pay/gifticon");
		// The result of mkdirs is not checked; the path is returned either way, and an existing
		// directory is left unchanged.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
