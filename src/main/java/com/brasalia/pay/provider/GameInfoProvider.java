/*
 * Eagerly created singleton holding one shared GameInfo; every caller gets the same mutable
 * object, so an update is seen everywhere.
 */
package com.brasalia.pay.provider;

import com.brasalia.pay.model.GameInfo;

/**
 * 全局唯一的游戏参数
 */
public class GameInfoProvider {
	private static GameInfoProvider instance = new GameInfoProvider();

	private GameInfo gameInfo = new GameInfo();

	private GameInfoProvider() {}

	public static GameInfoProvider getInstance() {
		return instance;
	}

	public GameInfo getGameInfo() {
		return gameInfo;
	}
}
