/*
 * Loads the native library "game" once per process when the application starts, so native methods
 * are bound before any activity runs.
 */
package com.valvatix.game;

import android.app.Application;

/**
 * 进程启动时加载引擎库：游戏界面(DDZ)和支付测试界面(TestActivity)的native调用都在其后
 */
public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		System.loadLibrary("game");
	}
}
