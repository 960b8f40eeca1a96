/*
 * Checks only the shape of a payment signature, not its value, and returns one of three message
 * strings.
 */
package com.evmeto.gamesdk.util;

import android.text.TextUtils;

/**
 * 支付签名格式检查：签名应为32位小写十六进制MD5
 */
public class SignUtil {

    public static String checkPaySign(String sign) {
        if (TextUtils.isEmpty(sign)) {
            return "签名为空";
        }
        // The whole string must be exactly 32 characters from 0-9 and a-f, so uppercase hex fails.
        if (!sign.matches("[0-9a-f]{32}")) {
            return "签名格式错误，应为32位小写MD5";
        }
        return "签名格式正确";
    }
}
