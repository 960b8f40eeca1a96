/*
 * Writes debug logs; String.valueOf turns a null message into "null" before Log.d.
 */
package com.mk.pay.utils;

import android.util.Log;

/**
 * 支付SDK调试日志
 */
public class LogUtil2 {
    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
