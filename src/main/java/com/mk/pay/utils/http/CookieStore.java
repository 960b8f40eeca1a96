/*
 * Splits a cookie string into single cookies stored for the url in webkit's shared CookieManager,
 * and reads back the cookie string for a url.
 */
package com.mk.pay.utils.http;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * HttpJni 的cookie: 存在 webkit 的 CookieManager 里(HttpJni 初始化了 CookieSyncManager)
 */
public class CookieStore {
	/** cookies 形如 "a=1;b=2;" */
	public static void saveCookies(String url, String cookies) {
		for (String cookie : cookies.split(";")) {
			// Empty pieces, such as the one after a trailing semicolon, are skipped. Each kept
			// piece is trimmed and set on its own.
			if (cookie.trim().length() > 0) {
				CookieManager.getInstance().setCookie(url.trim(), cookie.trim());
			}
		}
		// sync pushes the newly set cookies to persistent storage.
		CookieSyncManager.getInstance().sync();
	}

	/** 该url可用的cookie, 没有时为null */
	public static String getCookies(String url) {
		return CookieManager.getInstance().getCookie(url.trim());
	}
}
