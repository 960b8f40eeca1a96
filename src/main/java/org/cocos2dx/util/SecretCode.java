/*
 * Streams a file through MD5 in 8 KB chunks and returns 32 lowercase hex characters. Any failure,
 * such as a missing file, returns "" instead.
 */
package org.cocos2dx.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件MD5（小写十六进制）
 */
public class SecretCode {
	public static String getMD5(File file) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(file);
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the file, which stops the loop.
			for (int n; (n = is.read(buf)) > 0;) {
				md.update(buf, 0, n);
			}
			is.close();
			for (byte b : md.digest()) {
				// Masking with 0xff makes each byte unsigned, and %02x pads it to two digits: byte
				// 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return sb.toString();
	}
}
