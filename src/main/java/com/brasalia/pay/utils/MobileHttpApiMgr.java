/*
 * Eagerly created singleton that exposes the mobile user id held in AppConfig.
 */
package com.brasalia.pay.utils;

/**
 * 移动游戏用户信息
 */
public class MobileHttpApiMgr {
	private static MobileHttpApiMgr instance = new MobileHttpApiMgr();

	private MobileHttpApiMgr() {
	}

	public static MobileHttpApiMgr getInstance() {
		return instance;
	}

	/** 移动游戏用户id，未取得时为null */
	public String getOnlineGameUserId() {
		// Reads the shared static field each call, so a later write to AppConfig.CMCC_USER_ID
		// shows up here.
		return AppConfig.CMCC_USER_ID;
	}
}
