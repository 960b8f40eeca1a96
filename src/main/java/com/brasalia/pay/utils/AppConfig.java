/*
 * Holds static settings for the pay code and reads keys from a properties file on the sdcard.
 * isOuterNet only reflects the flag GameUtilJni sets when it reads that file.
 */
package com.brasalia.pay.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.cocos2dx.util.GameUtilJni;

import cn.sharesdk.demo.WebShare;

public class AppConfig {
	/** 是否接入第三方登录 */
	public static boolean isThirdLogin = true;
	/** 平台id(换token时的pid) */
	public static int plat_id = 12;
	/** 移动用户id，有值时随支付扩展信息上报 */
	public static String CMCC_USER_ID = null;

	/** sdcard上用记事本配置的IP_PORT_CONFIG.txt(GameUtilJni.init时读取)：isout非true为内网，换token地址取 reqUrl */
	public static boolean isOuterNet() {
		return GameUtilJni.isOuterNet;
	}

	/**
	 * Returns null when the file is absent, when the key is not in it, or when loading fails,
	 * because a failed load leaves the Properties empty.
	 */
	public static String readPropertyValue(String key) {
		File file = new File(WebShare.getSdcardPath(), GameUtilJni.IP_CONFIG_FILE);
		if (!file.exists()) {
			return null;
		}
		Properties pro = new Properties();
		try {
			InputStream is = new FileInputStream(file);
			pro.load(is);
			is.close();
		} catch (Exception e) {
			// The error is logged and the method goes on to look the key up in whatever was
			// loaded.
			LogUtil.e(e);
		}
		return pro.getProperty(key);
	}
}
