package com.brasalia.pay.utils;

import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
	/** 是否接入第三方登录 */
	public static boolean isThirdLogin = true;
	/** 平台id(换token时的pid) */
	public static int plat_id = 12;
	/** 移动用户id，有值时随支付扩展信息上报 */
	public static String CMCC_USER_ID = null;

	/** 随代码发布的配置文件(可用记事本修改)：isout=false 为内网，换token地址取 reqUrl */
	private static final String CONFIG_FILE = "pay_config.properties";

	public static boolean isOuterNet() {
		return !"false".equals(readPropertyValue("isout"));
	}

	public static String readPropertyValue(String key) {
		InputStream is = AppConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (is == null) {
			return null;
		}
		Properties pro = new Properties();
		try {
			pro.load(is);
			is.close();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return pro.getProperty(key);
	}
}
