/*
 * Each method receives one engine call; most carry a JSON string, while logout, exit and destroy
 * take no arguments.
 */
package com.brasalia.pay.jni;

/**
 * The calls the engine makes through MingyouPay, handed on to the registered listener.
 */
public interface MingyouPayListener {
	void loginSDK(String json);

	void initMingyouPay(String json);

	void onGamePayEvent(String json);

	void doPay(String json);

	void logoutSDK();

	void exitGame();

	void destroyGame();

	void external(String json);
}
