/*
 * Reports whether wifi or mobile data is connected, and can force traffic onto mobile data and
 * later put both radios back. switchToMobileNetwork records the wifi and data states only on its
 * first call after a restore. restoreNetwork reapplies them once and clears the record, so a
 * restore with no earlier switch does nothing.
 */
package com.mk.pay.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * 网络状态; 话费支付要走数据网络: 切换时关wifi开数据, 结束后恢复原来的状态
 */
public class NetworkUtils {
    /**
     * wifiBefore doubles as the switched flag; dataBefore means something only while wifiBefore is
     * non-null.
     */
    private static Boolean wifiBefore;// 切换前wifi是否打开, null 表示没有切换过
    private static boolean dataBefore;

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        // getNetworkInfo gives null when the device has no network of that type, and that counts
        // as not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    public static void switchToMobileNetwork(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Recording only when nothing is saved keeps a second switch from overwriting the original
        // states with already changed ones.
        if (wifiBefore == null) {
            wifiBefore = wifi.isWifiEnabled();
            dataBefore = phone.isDataEnabled();
        }
        wifi.setWifiEnabled(false);
        phone.setDataEnabled(true);
    }

    public static void restoreNetwork(Context context) {
        if (wifiBefore != null) {
            ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifiBefore);
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(dataBefore);
            // Clearing the record lets the next switch save fresh states.
            wifiBefore = null;
        }
    }
}
