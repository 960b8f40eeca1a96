/*
 * Computes the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters.
 */
package com.brasalia.pay.utils;

import java.security.MessageDigest;

public class CenterUrlHelper {

	/**
	 * 字符串(UTF-8)的md5，32位小写十六进制
	 */
	public static String md5(String s) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so
				// byte 0x0a gives "10a" then "0a", keeping the leading zero.
				sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any checked failure is rethrown unchecked, so callers never get null.
			throw new RuntimeException(e);
		}
	}
}
