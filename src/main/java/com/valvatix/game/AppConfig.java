/*
 * Static values shared without locking. Each keeps its default until BaseActivity writes it, so a
 * read before that sees "", "0" or 0.
 */
package com.valvatix.game;

/**
 * 游戏配置：渠道号（取自AndroidManifest的meta-data）、第三方登录标识和手机状态（电量、信号、网络类型），
 * 由BaseActivity填写，GameUtilJni交给引擎。
 */
public class AppConfig {
	public static String channelId = "";
	public static String childChannelId = "";
	//"1"时使用第三方登录（BaseActivity按com.brasalia.pay.utils.AppConfig.isThirdLogin填写）
	public static String bThirdLogin = "0";
	//电量百分比
	public static int phonePower = 0;
	//信号格数 0-4
	public static int phoneSignal = 0;
	//网络类型：0无网络 1 wifi 2 net 3 wap
	public static int phoneApnType = 0;
}
